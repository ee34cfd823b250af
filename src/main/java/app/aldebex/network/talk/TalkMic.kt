package app.aldebex.network.talk

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log

/**
 * The talk's microphone: an [AudioRecord] on the voice-communication source, 16-bit mono PCM at
 * [VoiceChannel.SAMPLE_RATE], with the phone's echo canceller, noise suppressor and gain control
 * switched on where it has them. With [debug] the setup is logged.
 */
class TalkMic(private val debug: Boolean) {
    private var record: AudioRecord? = null
    private val attached = mutableListOf<AudioEffect>()

    /** The effects switched on for the open microphone, e.g. `aec+ns`; empty when none. */
    internal var effects: String = ""
        private set

    /**
     * Opens the microphone and starts recording; false without the permission or when the
     * microphone cannot be had (for example during a phone call).
     */
    @SuppressLint("MissingPermission")
    internal fun open(): Boolean {
        val rate = VoiceChannel.SAMPLE_RATE
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = runCatching {
            // At least 200 ms, so a short stall of the reader loses nothing.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, rate / 5 * 2),
            )
        }.getOrNull() ?: return false
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }
        val names = mutableListOf<String>()
        fun attach(name: String, available: Boolean, create: (Int) -> AudioEffect?) {
            if (!available) return
            val effect = runCatching { create(r.audioSessionId) }.getOrNull() ?: return
            if (runCatching { effect.setEnabled(true) }.getOrDefault(AudioEffect.ERROR) == AudioEffect.SUCCESS) {
                attached += effect
                names += name
            } else {
                effect.release()
            }
        }
        attach("aec", AcousticEchoCanceler.isAvailable(), AcousticEchoCanceler::create)
        attach("ns", NoiseSuppressor.isAvailable(), NoiseSuppressor::create)
        attach("agc", AutomaticGainControl.isAvailable(), AutomaticGainControl::create)
        effects = names.joinToString("+")
        val started = runCatching { r.startRecording() }.isSuccess &&
            r.recordingState == AudioRecord.RECORDSTATE_RECORDING
        if (!started) {
            release(r)
            return false
        }
        record = r
        if (debug) Log.d(TAG, "microphone open: ${rate} Hz, buffer ${maxOf(min, rate / 5 * 2)} B, effects [$effects]")
        return true
    }

    /** Reads into [buffer], blocking until it is full; the count read, or a negative error. */
    internal fun read(buffer: ShortArray): Int = record?.read(buffer, 0, buffer.size) ?: -1

    internal fun close() {
        val r = record ?: return
        record = null
        release(r)
        if (debug) Log.d(TAG, "microphone closed")
    }

    private fun release(r: AudioRecord) {
        runCatching { r.stop() }
        r.release()
        attached.forEach { it.release() }
        attached.clear()
    }

    private companion object {
        const val TAG = "FanoosTalk"
    }
}
