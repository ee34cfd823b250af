package app.aldebex.senior.sync

import androidx.work.Configuration
import androidx.work.RunnableScheduler

/**
 * A WorkManager [RunnableScheduler] that discards every delayed runnable
 * and cancel request; [configuration] builds a WorkManager configuration
 * that uses it.
 */
object SystemStartedWork : RunnableScheduler {
    /**
     * Delayed runnables are dropped, so they never run in-process, and nothing is ever pending to
     * cancel.
     */
    override fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) = Unit
    override fun cancel(runnable: Runnable) = Unit

    fun configuration(): Configuration =
        Configuration.Builder().setRunnableScheduler(this).build()
}
