package app.aldebex.network.talk

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Plays the talk's audio: an [AudioTrack] streaming 16-bit mono PCM at [VoiceChannel.SAMPLE_RATE]
 * on the media stream, which the talk screen's volume buttons move.
 */
class SpeakerSink {
    private var track: AudioTrack? = null

    /** Opens and starts the track; false when the audio system refuses it. */
    internal fun open(): Boolean = runCatching {
        val rate = VoiceChannel.SAMPLE_RATE
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            // At least 100 ms, so a late frame does not starve the track at once.
            .setBufferSizeInBytes(maxOf(min, rate / 10 * 2))
            .build()
        t.play()
        track = t
        true
    }.getOrDefault(false)

    /** Writes [pcm], blocking until the track has taken it all. */
    internal fun write(pcm: ShortArray) {
        track?.write(pcm, 0, pcm.size)
    }

    internal fun close() {
        val t = track ?: return
        track = null
        runCatching { t.stop() }
        t.release()
    }
}
