package app.aldebex.senior.voice

/** Asks the phrase cache to use the voice for a phrase, capturing any failure. */
internal class ManagedSpeakerVoiceOf21(private val cache: PhraseCache, private val phrase: String) {
    /** Returns the result of [PhraseCache.useVoice], or the failure it threw. */
    suspend operator fun invoke(): Result<Boolean> = runCatching { cache.useVoice(phrase) }
}
