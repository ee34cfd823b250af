package app.aldebex.senior.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/**
 * Synthesised, not bundled: each cue is generated as PCM tones from the notes of its
 * [Earcon].
 */
internal class ToneEarcons : EarconPlayer {

    override var loud = false

    override fun play(earcon: Earcon) {
        // Off the caller's thread: a track is created and played per cue.
        Thread({ runCatching { playNow(earcon) } }, "fanoos-earcon").start()
    }

    private fun playNow(earcon: Earcon) {
        val pcm = synth(earcon, amplitude = if (loud) 0.9 else 0.45)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            // Let the cue play out before the track is released.
            Thread.sleep(pcm.size * 1000L / RATE + 50)
        } finally {
            track.release()
        }
    }

    companion object {
        const val RATE = 22_050

        /** The whole cue as 16-bit mono samples at [RATE]. */
        fun synth(earcon: Earcon, amplitude: Double): ShortArray {
            val out = ArrayList<Short>()
            // 22,050 × 8 / 1000 = 176 samples, about 8 ms.
            val fade = RATE * 8 / 1000
            for ((freq, ms) in earcon.notes) {
                val n = RATE * ms / 1000
                for (i in 0 until n) {
                    // Fade so consecutive tones do not click into one another.
                    val edge = minOf(i.toDouble() / fade, (n - i).toDouble() / fade)
                    val envelope = edge.coerceAtMost(1.0)
                    val sample = sin(2 * PI * freq * i / RATE) * envelope * amplitude
                    // An amplitude of at most 1.0 keeps samples within the Short range.
                    out.add((sample * Short.MAX_VALUE).toInt().toShort())
                }
                // 30 ms of silence after each note.
                repeat(RATE * 30 / 1000) { out.add(0) }
            }
            return out.toShortArray()
        }
    }
}
