package app.aldebex.senior.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Speaks Persian text aloud.
 */
interface Speaker {
    /** Whether speech output is available. */
    val available: StateFlow<Boolean>

    /**
     * Speaks one piece of text. rate below 1.0 is slower.
     *
     * onDone, when given, is called once the utterance finishes.
     */
    fun speak(text: String, rate: Float = 0.9f, onDone: (() -> Unit)? = null)

    /** Stops speaking. */
    fun stop()

    /** Turns the speech boost on or off. */
    fun setBoost(on: Boolean) {}

    /** The currently chosen speech engine. */
    val engine: StateFlow<TtsEngine?> get() = MutableStateFlow(null)

    /** The speech engines available on this device. */
    fun engines(): List<TtsEngine> = emptyList()

    /** Switches to the picked speech engine. */
    fun chooseEngine(packageName: String) {}
}
