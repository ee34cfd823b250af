package app.aldebex.senior

import app.aldebex.engine.voice.VoiceScreen
import kotlinx.coroutines.flow.FlowCollector

/** Carries out screen changes requested by voice: home, back, or a route for the screen. */
internal class VoiceScreenCollector(
    private val home: () -> Unit,
    private val back: () -> Unit,
    private val go: (Any) -> Unit,
) : FlowCollector<VoiceScreen> {
    override suspend fun emit(value: VoiceScreen) {
        // Screens other than HOME and BACK need a route. When voiceRouteOf returns null, nothing
        // happens.
        when (value) {
            VoiceScreen.HOME -> home()
            VoiceScreen.BACK -> back()
            else -> voiceRouteOf(value)?.let(go)
        }
    }
}
