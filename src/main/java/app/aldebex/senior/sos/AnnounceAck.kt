package app.aldebex.senior.sos

/** Captions and speaks the acknowledging name(s), using a 0.9 speech rate when the blueprint cannot be loaded. */
internal suspend fun SosController.announceAck(effect: SosEffect.AnnounceAck) {
    // Names are joined with single spaces; an empty list yields empty text.
    val text = effect.names.joinToString(" ")
    captions.show(text)
    speaker.speak(text, rate = runCatching { config.currentBlueprint().voice.rate }.getOrDefault(0.9f))
}
