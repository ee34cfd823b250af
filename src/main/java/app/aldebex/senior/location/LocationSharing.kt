package app.aldebex.senior.location

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.core.Channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Starts and stops the live-location indicator service from the current set
 * of "now viewing" circle members. The start/stop decisions live in [apply],
 * the only place that calls startService; [observe] feeds it the viewers,
 * and [refresh] re-runs the checks, e.g. after a settings round-trip.
 */
class LocationSharing(
    private val context: Context,
    private val circle: CircleRepository,
    private val source: LocationSource,
) {

    /**
     * True when someone is viewing but the indicator service cannot run:
     * the permission or the notification is missing, or the service could
     * not be started. Cleared when no one is viewing or a service start takes.
     */
    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked
    /** True while the service is up — i.e. an indicator is on screen. */
    val running: StateFlow<Boolean>
        get() = LiveLocationService.running

    /**
     * Bumped only so combine emits again; its value is never read.
     */
    private val permissionTick = MutableStateFlow(0)

    fun observe(scope: CoroutineScope) {
        scope.launch {
            // Pairing with the tick keeps distinctUntilChanged from dropping a refresh when the
            // viewer list is unchanged.
            combine(circle.liveViewers, permissionTick) { viewers, tick -> viewers to tick }
                .distinctUntilChanged()
                .collect { (viewers, _) -> apply(viewers.map { member -> member.name }) }
        }
    }

    /** Re-evaluate after the user may have granted something in settings. */
    fun refresh() {
        permissionTick.value = permissionTick.value + 1
    }

    /** The service could not be promoted to the foreground. */
    fun onServiceRefused() {
        _blocked.value = true
    }

    /** The service started in the foreground — the indicator is on screen. */
    fun onServiceStarted() {
        _blocked.value = false
    }

    /**
     * Starts or stops the service for the current viewers — the single place
     * that may start it. Sharing needs both the location permission and a
     * notification that can be shown ([indicatorCanShow]).
     */
    private fun apply(viewerNames: List<String>) {
        val intent = Intent(context, LiveLocationService::class.java)
        if (viewerNames.isEmpty()) {
            // With no viewers nothing can be blocked, whatever the permission state.
            _blocked.value = false
            context.stopService(intent)
            return
        }
        // The service repeats these checks itself before going to the foreground.
        val canShow = source.hasPermission() && indicatorCanShow(context)
        if (!canShow) {
            _blocked.value = true
            context.stopService(intent)    // stop a service that may still be running
            return
        }
        val named = intent.putStringArrayListExtra(
            LiveLocationService.EXTRA_NAMES, ArrayList(viewerNames),
        )
        // startService returns null when no such service exists and can throw when a background
        // start is not allowed. Either case counts as not started.
        val started = runCatching { context.startService(named) != null }
            .getOrDefault(false)
        // A failed start blocks only if no service is already up. Otherwise the running service's
        // own callbacks set or clear blocked.
        _blocked.value = !started && !running.value
    }

    companion object {
        /**
         * Whether the "location" notification can be shown: notifications may
         * be posted and the channel is either missing or not set to
         * IMPORTANCE_NONE.
         */
        fun indicatorCanShow(context: Context): Boolean {
            if (!Channels.canPost(context)) return false
            val channel = context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel("location")
            // Only a channel the user turned off blocks; a missing channel does not.
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }
    }
}
