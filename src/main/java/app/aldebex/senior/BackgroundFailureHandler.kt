/*
 * Acts as a coroutine context element keyed as CoroutineExceptionHandler, so adding it to a
 * scope's context sends that scope's uncaught failures here to bump the shared counter.
 */
package app.aldebex.senior

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// 裏で飛ぶコルーチンの catch 漏れを数える。失敗そのものはここで飲み込む。
class BackgroundFailureHandler(private val container: AppContainer) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        container.backgroundFailures.incrementAndGet()
    }
}
