/*
 * Handles uncaught coroutine failures only by incrementing the container's backgroundFailures
 * counter; the exception itself is neither logged nor rethrown.
 */
package app.aldebex.senior

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class VoiceScopeExceptionHandler(
  private val container: AppContainer,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    container.backgroundFailures.incrementAndGet()
  }
}
