package app.aldebex.senior.voice

/** Classified outcome of the server speak call: the audio bytes, or a [Failed] / [Slow]
 *  answer carrying a short diagnostic. */
sealed interface SpeakAnswer {
    /**
     * This is a plain class, so equality is by reference. Two Audio answers with equal bytes are
     * not equal.
     */
    class Audio(val bytes: ByteArray) : SpeakAnswer
    data class Failed(val why: String) : SpeakAnswer
    data class Slow(val why: String) : SpeakAnswer
}
