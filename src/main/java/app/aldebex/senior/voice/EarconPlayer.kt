/*
 * Declares a player for Earcon sounds, with a settable loud flag.
 */
package app.aldebex.senior.voice

interface EarconPlayer {
    var loud: Boolean
    fun play(earcon: Earcon)
}
