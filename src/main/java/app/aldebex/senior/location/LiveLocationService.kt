package app.aldebex.senior.location

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.aldebex.model.LocationFix
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service that shows an ongoing "location" notification naming
 * the people currently viewing, and uploads fixes while it runs.
 *
 * It only runs if it can post that indicator: [LocationSharing] refuses to
 * start it otherwise, and [onStartCommand] re-checks the viewer names, the
 * location permission and the indicator before going to the foreground. A
 * restart without names stops the service at once.
 */
class LiveLocationService : Service() {

    /**
     * Cancelled in onDestroy; SupervisorJob keeps a failing child from cancelling the scope
     * itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (application as AldebexApp).container
        // A sticky restart delivers a null intent, so names end up empty and the check below stops
        // the service.
        val names = intent?.getStringArrayListExtra(EXTRA_NAMES) ?: emptyList()
        val canShare = names.isNotEmpty() &&
            container.location.hasPermission() &&
            LocationSharing.indicatorCanShow(this)
        if (!canShare) {
            // Nothing left to show — stop without ever having surfaced.
            stopSelf()
            return START_NOT_STICKY
        }
        val content = getString(R.string.location_notif_text, names.joinToString("، "))
        val open = PendingIntent.getActivity(
            this, 11,
            Intent(this, MainActivity::class.java).setAction("app.aldebex.senior.OPEN_WHO_SEES"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, "location")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(getString(R.string.location_notif_title))
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setOngoing(true)
            .setContentIntent(open)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        // startForeground can throw when the OS disallows the promotion; that is caught and
        // reported instead of crashing.
        val started = runCatching {
            ServiceCompat.startForeground(
                this, 1001, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
            )
        }.isSuccess
        if (!started) {
            // The OS refused the promotion: never share silently.
            container.locationSharing.onServiceRefused()
            stopSelf()
            return START_NOT_STICKY
        }
        // Set only after the promotion succeeded, so running means the indicator is actually
        // showing.
        running.value = true
        container.locationSharing.onServiceStarted()
        // Later starts only refresh the notification text; one upload loop runs per service
        // instance.
        if (job == null) {
            job = scope.launch {
                var last: LocationFix? = null
                suspend fun share(fix: LocationFix) {
                    // The current fix and the first live update are often the same reading; isEcho
                    // drops the second.
                    if (isEcho(last, fix)) return
                    last = fix
                    container.zones.uploadLive(fix)
                    container.zones.onFix(fix)
                }
                // Share a current fix first, then follow the live updates.
                container.location.currentFix()?.let { share(it) }
                container.location.updates(UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M)
                    .collect { share(it) }
            }
        }
        // A restart after the process is killed arrives without names and stops itself above.
        return START_STICKY
    }

    override fun onDestroy() {
        running.value = false
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_NAMES = "names"

        /**
         * 5 * 60 * 1000 = 300,000 ms between updates, or 50 m of movement.
         */
        const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L
        const val UPDATE_DISTANCE_M = 50f

        /**
         * A fix that comes within this window of the previous one and is no
         * more accurate is treated as an echo of it and skipped.
         */
        const val ECHO_WINDOW_MS = 20_000L

        /**
         * With the previous fix at 0 ms and 10 m, a fix at 15,000 ms and 12 m is skipped, and one
         * at 8 m is shared. A missing accuracy counts as worst. abs also catches out-of-order
         * timestamps.
         */
        fun isEcho(previous: LocationFix?, fix: LocationFix): Boolean =
            previous != null &&
                abs(fix.at - previous.at) <= ECHO_WINDOW_MS &&
                (fix.accuracyM ?: Float.MAX_VALUE) >=
                (previous.accuracyM ?: Float.MAX_VALUE)

        /** Whether the indicator service is running right now. */
        val running = MutableStateFlow(false)
    }
}
