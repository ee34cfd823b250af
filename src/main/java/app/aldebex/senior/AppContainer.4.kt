package app.aldebex.senior

import android.app.Application
import app.aldebex.senior.data.DeviceSettings
import app.aldebex.senior.talk.TalkAsks
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part 5 of 11 of the AppContainer class. It holds the start-up
// sequence that runs once the app is unlocked: it reads settings, mirrors the
// blueprint, restores reminders and SOS state, then starts sharing, messaging,
// talk, voice and sync.
//
// Members used here but declared in other parts:
//   val mirror: DeviceProtectedStore
//   fun isUnlocked(): Boolean
//   val baseUrl: MutableBaseUrlProvider
//   val settings: SettingsStore
//   val config: ConfigRepository
//   val alarmScheduler: AlarmScheduler
//   val alertEngine: AlertEngine
//   val locationSharing: LocationSharing
//   val sos: SosController
//   val registration: Registration
//   val sync: SyncEngine
//   val realtimeSync: RealtimeSync
//   val talk: TalkController
//   internal suspend fun sweepReplyTakes()
//   private fun reportSharingChanges(): Job
//   internal fun watchLinkRequests(): Job
//   internal fun watchMessages(): Job
//   internal fun startVoice()
//   fun scheduleBackgroundWork()
//   suspend fun currentBlueprint(): Blueprint
class AppContainer private constructor(private val app: Application) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val started = AtomicBoolean(false)

    companion object

    /**
     * Runs the start-up sequence once, and only after the device is unlocked.
     * Every step is wrapped on its own so a failing step does not stop the rest.
     */
    fun start() {
        if (!isUnlocked()) return
        // The unlock check comes first so a call made while locked leaves the flag unset, and a
        // later call after unlock can still start. Only the first caller to flip the flag runs the
        // sequence.
        if (!started.compareAndSet(false, true)) return
        appScope.launch {
            // If settings cannot be read, s is null: the debug override is skipped and realtime
            // sync stays off.
            val s: DeviceSettings? = runCatching { settings.current() }.getOrNull()
            // The override is applied before any step below that uses the base URL.
            if (BuildConfig.DEBUG && s != null) {
                baseUrl.setOverride(s.debugBaseUrl)
            }
            runCatching { mirror.putBlueprint(config.currentBlueprint()) }
            runCatching { alertEngine.drainPendingAnswers() }
            runCatching { alarmScheduler.rescheduleAll() }
            runCatching { sos.restore() }
            runCatching { sweepReplyTakes() }
            runCatching { locationSharing.observe(appScope) }
            runCatching { reportSharingChanges() }
            runCatching { watchLinkRequests() }
            runCatching { watchMessages() }
            runCatching {
                talk.start()
                TalkAsks.watch(this@AppContainer)
            }
            runCatching { startVoice() }
            runCatching { scheduleBackgroundWork() }
            // The retry hook is set before the closing sync.runOnce(), so a retry requested by
            // that first run is honoured. Each request launches its own delayed run.
            runCatching {
                sync.onRetrySoon = { delayMs: Long ->
                    appScope.launch {
                        delay(delayMs)
                        sync.runOnce()
                    }
                }
                // Realtime sync only for devices that joined a circle and are registered.
                if (s?.circleEnabled == true && registration.isRegistered()) {
                    realtimeSync.start()
                }
            }
            runCatching { sync.runOnce() }
        }
    }
}
