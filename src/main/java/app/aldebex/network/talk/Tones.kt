package app.aldebex.network.talk

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Short tones for chimes and cues, as 16-bit PCM. */
object Tones {

    /** Each note fades in and out over this long, so notes join without a click. */
    private const val FADE_MS = 5

    /**
     * The [notes] one after another, each a sine at its pitch in Hz for its length in ms, at
     * [sampleRate] samples per second and [gain] (0..1) of full scale. A pitch of 0 is a rest.
     * Each note takes `ms * sampleRate / 1000` samples.
     */
    fun notes(notes: List<Pair<Int, Int>>, sampleRate: Int, gain: Double): ShortArray {
        val lengths = notes.map { (_, ms) -> (ms.toLong() * sampleRate / 1000).toInt() }
        val out = ShortArray(lengths.sum())
        val peak = gain.coerceIn(0.0, 1.0) * Short.MAX_VALUE
        val fade = FADE_MS * sampleRate / 1000
        var at = 0
        notes.forEachIndexed { n, (hz, _) ->
            val length = lengths[n]
            for (i in 0 until length) {
                // Linear ramps at both ends; a note shorter than two fades never reaches the peak.
                val ramp = if (fade == 0) 1.0 else min(1.0, min(i, length - 1 - i).toDouble() / fade)
                out[at + i] = (peak * ramp * sin(2 * PI * hz * i / sampleRate)).roundToInt().toShort()
            }
            at += length
        }
        return out
    }
}
