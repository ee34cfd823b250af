package app.aldebex.senior.voice

/** The senior's voice from the server: carries the speak text and returns the audio, plus the
 *  voice id. A boundary, so tests swap a fake. */
interface SpeakRelay {
    /** One classified fetch: the audio, or a failure when there is no response ("error") or it
     *  is empty ("empty"). */
    suspend fun fetch(text: String, rate: Float): SpeakAnswer {
        // A null from speak becomes Failed("error"). This default never returns Slow.
        val audio = speak(text, rate) ?: return SpeakAnswer.Failed("error")
        // A zero-length array counts as a failure, so fetch never returns empty Audio.
        return if (audio.isEmpty()) SpeakAnswer.Failed("empty") else SpeakAnswer.Audio(audio)
    }

    /** The raw audio bytes for [text], null on failure. */
    suspend fun speak(text: String, rate: Float): ByteArray?

    /** The senior's voice id. */
    suspend fun voiceId(): String?

    /** The voice id already learned, or null when none is known. */
    fun knownVoiceId(): String? = null
}
