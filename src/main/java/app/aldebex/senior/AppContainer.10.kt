package app.aldebex.senior

import app.aldebex.model.Blueprint
import app.aldebex.network.TokenStore
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.VoiceInput
import app.aldebex.senior.data.SeniorDatabase
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.location.LocationSource
import app.aldebex.senior.reader.OcrEngine
import app.aldebex.senior.remote.SeniorRemote
import app.aldebex.senior.sos.SosSmsSender
import app.aldebex.senior.voice.EarconPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The default scope uses a SupervisorJob, so one failed child does not cancel the others.
 */
class AppContainer(
    private val overrides: AppContainer.Overrides = AppContainer.Overrides(),
    /** A process-lived scope the sync worker runs on. */
    private val appScope: CoroutineScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main
        ),
    private val clock: Clock = SystemClock,
) {
suspend fun enableCircle(): Boolean {
        // The flag is written before registration and is not reverted when ensure() returns false,
        // so it can stay set while unregistered.
        settings.update { it.copy(circleEnabled = true) }
        val ok = registration.ensure()
        // The sync runs on appScope, so this returns without waiting for it; the Boolean reflects
        // registration only.
        if (ok) {
            // Failures of this first sync are swallowed.
            appScope.launch { runCatching { sync.runOnce() } }
        }
        return ok
    }

    /** The blueprint the client is following right now. */
    suspend fun currentBlueprint(): Blueprint? = config.currentBlueprint()

    /**
     * Takes only the first emitted settings value and suspends until the store emits one.
     */
    suspend fun onboardingDone(): Boolean = settings.settings.first().onboardingDone

    companion object

    /**
     * Optional replacements for the container's dependencies; each one is null
     * unless given. `voice` is a factory.
     */
    data class Overrides(
        val database: SeniorDatabase? = null,
        val settings: SettingsStore? = null,
        val remote: SeniorRemote? = null,
        val tokenStore: TokenStore? = null,
        val clock: Clock? = null,
        val speaker: Speaker? = null,
        val voice: (() -> VoiceInput)? = null,
        val location: LocationSource? = null,
        val scope: CoroutineScope? = null,
        val ocr: OcrEngine? = null,
        val sms: SosSmsSender? = null,
        val earcons: EarconPlayer? = null,
    )

}
