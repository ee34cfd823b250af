package app.aldebex.senior.core

/**
 * One reading of what the senior said: the chosen [text], other readings the recogniser offered,
 * its confidence (null when it gave none) and which recogniser produced the text.
 */
data class Heard(
    val text: String,
    val alternatives: List<String> = emptyList(),
    val confidence: Float? = null,
    val source: Source = Source.SYSTEM,
) {
    enum class Source {
        /** The on-device grammar recogniser, limited to the command phrases. */
        GRAMMAR,

        /** The on-device free-speech recogniser. */
        FREE,

        /** The server's transcription. */
        SERVER,

        /** Android's own speech recogniser, or typed text. */
        SYSTEM,
    }
}
