package app.aldebex.senior.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.aldebex.senior.AldebexApp
import java.util.concurrent.TimeUnit

/**
 * Background flush of the client→server queue. Runs periodically (every
 * 15 minutes) and as a CONNECTED-constrained one-shot tagged [TAG_NOW].
 * Before syncing it drains pending alert answers, re-arms alarms and checks
 * the battery; each step's failure is swallowed so the next still runs.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as AldebexApp).container
        if (!container.isUnlocked()) return Result.retry() // not unlocked yet — try again later
        container.start()
        runCatching { container.alertEngine.drainPendingAnswers() }
        runCatching { container.alarmScheduler.rescheduleAll() }
        runCatching { container.wellbeing.checkBattery() }
        // A thrown sync error becomes null, which is not OFFLINE, so even the tagged one-shot
        // reports success instead of retrying.
        val outcome = runCatching { container.sync.runOnce() }.getOrNull()
        // Only the tagged one-shot retries when the server was unreachable;
        // the periodic flush (no tag) never retries.
        if (outcome == FlushOutcome.OFFLINE && tags.contains(TAG_NOW)) return Result.retry()
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "aldebex-sync"
        private const val ONE_TIME = "aldebex-sync-now"
        const val TAG_NOW = "sync-now"
        const val WHEN_ONLINE_GRACE_S = 10L

        fun schedulePeriodic(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval; a shorter value would be
            // raised to it.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
            // Scheduling is best-effort: if WorkManager can't be obtained, nothing is queued and
            // no error surfaces.
            runCatching {
                // KEEP leaves an existing periodic schedule untouched, so repeated calls never
                // reset its timer.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
            }
        }

        /**
         * Fires only once the network is reachable. KEEP, so repeated calls
         * never stack or delay an already-queued flush.
         */
        fun scheduleWhenOnline(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(WHEN_ONLINE_GRACE_S, TimeUnit.SECONDS)
                .addTag(TAG_NOW)
                .build()
            runCatching {
                WorkManager.getInstance(context).enqueueUniqueWork(ONE_TIME, ExistingWorkPolicy.KEEP, request)
            }
        }

        /** Clear a pending "flush when online". */
        fun cancelWhenOnline(context: Context) {
            runCatching { WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME) }
        }
    }
}
