package app.aldebex.senior

import android.Manifest
import androidx.navigation.NavHostController
import app.aldebex.model.SosTrigger
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.voice.VoiceEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles voice events: starts an SOS and opens the SOS screen, makes the app louder,
 * or asks for the microphone permission.
 */
internal class VoiceEventCollector(
    private val micRequest: (List<String>) -> Unit,
    private val container: AppContainer,
    private val nav: NavHostController,
) : FlowCollector<VoiceEvent> {
    override suspend fun emit(value: VoiceEvent) {
        when (value) {
            VoiceEvent.StartSos -> {
                // The SOS starts, marked as triggered by voice, before its screen opens.
                container.sos.press(SosTrigger.VOICE)
                // launchSingleTop stops a second SOS screen stacking when it is already on top.
                nav.navigate(SosRoute) { launchSingleTop = true }
            }
            VoiceEvent.Louder -> container.louder()
            VoiceEvent.NeedMicPermission ->
                micRequest(listOf(Manifest.permission.RECORD_AUDIO))
        }
    }
}
