package app.aldebex.senior.assistant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tek seferde en fazla bir agent yürütmesini tutan iş yöneticisi; yeni iş
 * başlarken önceki iptal edilir.
 */
internal class AgentJob(private val scope: CoroutineScope) {
    private var job: Job? = null

    /** Önceki işi iptal edip yenisini başlatır. */
    fun start(block: suspend () -> Unit) {
        // Cancellation is cooperative, so the old block may still be finishing while the new one
        // starts.
        job?.cancel()
        // ATOMIC: iş, gövdesi çalışmaya başlamadan iptal edilemez.
        job = scope.launch(start = CoroutineStart.ATOMIC) { block() }
    }

    /** Yarım kalan işi iptal eder; canlı bir iş varsa `true`. */
    fun cancel(): Boolean {
        // Read before cancelling, since isActive is false afterwards. A job that has already
        // completed reports false.
        val cancelled = job?.isActive == true
        job?.cancel()
        job = null
        return cancelled
    }

    val running: Boolean get() = job?.isActive == true
}
