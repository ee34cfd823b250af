/*
 * Sends voice input to primary whenever it reports available, otherwise to fallback, and remembers
 * which one was started.
 */
package app.aldebex.senior.voice

import app.aldebex.senior.core.VoiceInput

/** Uses [primary] when it is available, otherwise [fallback]. */
class FallbackVoiceInput(
    private val primary: VoiceInput,
    private val fallback: VoiceInput,
) : VoiceInput {

    /**
     * Set by start and cleared by cancel; while null, stop and cancel do nothing.
     */
    private var active: VoiceInput? = null

    override fun isAvailable() = primary.isAvailable() || fallback.isAvailable()

    /**
     * Only primary is asked about permission, even when fallback would be used.
     */
    override fun hasPermission() = primary.hasPermission()

    override fun setGrammar(phrases: List<String>) {
        primary.setGrammar(phrases)
        fallback.setGrammar(phrases)
    }

    override fun start(listener: VoiceInput.Listener) {
        active = if (primary.isAvailable()) primary else fallback
        active!!.start(listener)
    }

    override fun stop() { active?.stop() }

    override fun cancel() { active?.cancel(); active = null }
}
