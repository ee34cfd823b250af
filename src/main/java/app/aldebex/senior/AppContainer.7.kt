package app.aldebex.senior

import app.aldebex.senior.voice.ScreenGuide
import app.aldebex.senior.voice.SpeakRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// This file shows part of the class AppContainer. This part holds the voice-server checks,
// the refresh of voice sources, the fixed prompt lines and the voice warm-up.
// Used here, declared in other parts:
//   val config: ConfigRepository
//   val phoneSpeaker: AndroidSpeaker
//   val speakPicker: SourcePicker
//   val managedSpeaker: ManagedSpeaker
//   val volumeFloor: VolumeFloor
//   val voskEngine: VoskEngine
//   val aiCloud: AiCloud
//   internal suspend fun serverVoiceChosen(): Boolean
//   internal fun onSpeakSource(src: SpeakSource)
//   class Overrides
class AppContainer(
    private val overrides: Overrides = Overrides(),
    private val appScope: CoroutineScope,
) {

    /**
     * Volatile because coroutines on different dispatchers read this field, and each must see the
     * latest write.
     */
    @Volatile
    private var speakRelay: SpeakRelay? = null

    /**
     * Whether the managed-server voice may be OFFERED at all — the relay is deployed, the server
     * voice is chosen, AND the server itself exposes a speech route ([AiCloud.speakOffered]).
     */
    internal suspend fun serverVoiceAllowed(): Boolean =
        speakRelay != null && serverVoiceChosen() && aiCloud.speakOffered() != false

    /**
     * Refreshes the transcriber, reports whether the server voice is reachable to the picker and
     * the managed speaker, prefetches the fixed lines when the server voice is usable, and
     * re-applies the current speak source.
     */
    internal suspend fun refreshVoiceSources() {
        aiCloud.transcriber.refresh()
        // Stricter than serverVoiceAllowed: the server voice counts as reachable only when
        // speakOffered answers true, so a null answer reports it unreachable.
        val serverVoice = speakRelay != null && serverVoiceChosen() &&
            aiCloud.speakOffered() == true
        speakPicker.serverStatus(serverVoice)
        managedSpeaker.refreshAvailable(serverVoice)
        // Prefetch failures are ignored; the source is re-applied either way.
        if (serverVoice && speakPicker.serverUsable()) runCatching {
            managedSpeaker.prefetch(fixedLines(), config.currentBlueprint().voice.rate)
        }
        onSpeakSource(speakPicker.current)
    }

    private suspend fun fixedLines(): List<String> {
        val bp = config.currentBlueprint()
        val form = bp.addressForm
        // A blank addressAs yields null, which filterNotNull drops, so no greeting is prefetched.
        return listOf(
            bp.addressAs.takeIf { it.isNotBlank() }?.let { "سلام $it." },
            ScreenGuide.notHeard(form), ScreenGuide.notUnderstood(form),
            ScreenGuide.didYouMean(form), ScreenGuide.oneMoment(),
            ScreenGuide.stopped(), ScreenGuide.louder(),
            ScreenGuide.slower(), ScreenGuide.faster(), ScreenGuide.tip(form),
            "انجام ندادم.", "خانه.", "انجام شد.", "انجام نشد.",
        ).filterNotNull()
    }

    /**
     * The voice warm-up: floors the voice volume, warms the phone speaker, prepares the offline
     * speech model on the IO dispatcher unless a voice override is set, and refreshes the voice
     * sources.
     */
    private fun warmUpVoice() {
        // A failure to floor the volume must not stop the speaker warm-up that follows.
        runCatching { volumeFloor.onScreenOn() }
        phoneSpeaker.warmUp()
        if (overrides.voice == null) {
            // A failed model preparation is swallowed so it cannot cancel appScope or stop the
            // warm-up.
            appScope.launch(Dispatchers.IO) { runCatching { voskEngine.prepare() } }
        }
        // All source bookkeeping in one call.
        appScope.launch { runCatching { refreshVoiceSources() } }
    }

    companion object
}
