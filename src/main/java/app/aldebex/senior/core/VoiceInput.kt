package app.aldebex.senior.core

/**
 * Turns speech into text.
 */
interface VoiceInput {
    /** Whether this device can listen at all. */
    fun isAvailable(): Boolean

    /** Whether the permission to listen is granted. */
    fun hasPermission(): Boolean

    /** Hints the recognizer at the command phrases it should expect. */
    fun setGrammar(phrases: List<String>) {}

    /** Begins listening once, reporting through [listener]. */
    fun start(listener: Listener)

    /** Stops listening. */
    fun stop()

    /** Abandons listening and reports nothing. */
    fun cancel()

    /**
     * Only onResult and onError must be implemented; the other callbacks default to doing nothing.
     * Overriding onHeard replaces the forwarding, so onResult is then not called unless the
     * override calls it.
     */
    interface Listener {
        /** The recognizer is ready for speech. */
        fun onReady() {}

        /** A provisional reading, not the final transcript. */
        fun onPartial(text: String) {}

        /** How loud the voice is, so the screen can show a level meter. */
        fun onLevel(level: Float) {}

        /** The recognizer is working on the audio. */
        fun onWorking() {}

        /** The final result; by default passes its text on to [onResult]. */
        fun onHeard(heard: Heard) = onResult(heard.text)

        /** Listening ended with a final transcript. */
        fun onResult(text: String)

        /** Listening ended without a result. */
        fun onError(error: VoiceError)
    }
}
