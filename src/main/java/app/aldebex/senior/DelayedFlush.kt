/*
 * Callable only with a CoroutineScope receiver; waits delayMs, then flushes sync once, discarding
 * any exception it throws.
 */
package app.aldebex.senior

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedFlush(
    private val delayMs: Long,
    private val container: AppContainer,
) {

    suspend operator fun CoroutineScope.invoke() {
        delay(delayMs)
        runCatching { container.sync.flush() }
    }
}
