package app.aldebex.senior.voice

/**
 * Sends recorded audio to a transcription server and returns the words that
 * came back, or null.
 */
interface CloudTranscriber {

    /** Whether cloud transcription is turned on. */
    fun enabled(): Boolean

    /** [hints] are phrases that may help recognition. */
    suspend fun transcribe(pcm16: ShortArray, sampleRate: Int, hints: List<String>): String?
}
