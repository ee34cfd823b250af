package app.aldebex.senior.sos

import app.aldebex.engine.safety.Prompts
import app.aldebex.senior.data.ConfigRepository

/** Speaks and captions the countdown cue. The [Prompts.sos] wording depends on the address form, so the blueprint is resolved fresh for the cue,
 * falling back to the mirrored blueprint and then the default. The cue plays through [countdownVoice] when it is wired and accepts it; otherwise
 * the captions are shown and the line is spoken. */
internal suspend fun SosController.announceCountdown(effect: SosEffect.CountdownStarted) {
    // Any failure loading the blueprint falls back to the mirror, then the default, so the cue
    // still plays.
    val bp = runCatching { config.currentBlueprint() }.getOrElse { mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT }
    val text = Prompts.sos(effect.seconds, bp.addressForm)
    // A missing voice or a false result falls through to captions and speech; only true skips
    // them.
    if (countdownVoice?.invoke(text, effect.seconds) == true) return
    captions.show(text)
    speaker.speak(text, rate = bp.voice.rate)
}
