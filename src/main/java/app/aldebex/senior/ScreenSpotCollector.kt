package app.aldebex.senior

import androidx.navigation.NavBackStackEntry
import app.aldebex.senior.voice.VoiceFirst
import kotlinx.coroutines.flow.FlowCollector

/** Reports the destination of each back stack entry to the voice layer as a screen spot. */
internal class ScreenSpotCollector(
    private val voice: VoiceFirst,
) : FlowCollector<NavBackStackEntry> {
    /**
     * This runs for every emitted entry, so each screen shown is reported.
     */
    override suspend fun emit(value: NavBackStackEntry) {
        voice.onScreen(voiceSpotOf(value.destination))
    }
}
