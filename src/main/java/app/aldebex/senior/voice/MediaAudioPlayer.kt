package app.aldebex.senior.voice

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays an audio file through [MediaPlayer] with speech audio attributes, optionally boosted with a
 * [LoudnessEnhancer], and logs the audio state and output route when playback starts.
 */
class MediaAudioPlayer(context: Context? = null) : AudioPlayer {

    private val am = context?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var mp: MediaPlayer? = null
    private var enhancer: LoudnessEnhancer? = null   // null when boost is off or unsupported
    private var playing: ((Boolean, String) -> Unit)? = null   // single-shot end of the active play

    override fun play(file: File, volume: Float, boost: Boolean, onDone: (Boolean) -> Unit) {
        // Any earlier play ends first, so its onDone(false) fires before this play is set up.
        stop()   // never overlap a prior play
        val done = AtomicBoolean(false)
        val startedAt = android.os.SystemClock.elapsedRealtime()
        // Declared before it is assigned, so the lambda can compare itself with playing.
        lateinit var finish: (Boolean, String) -> Unit
        finish = { ok, why ->
            if (done.compareAndSet(false, true)) {
                // Only the play that is still active releases the player, so a late end of an
                // older play cannot free a newer player.
                if (playing === finish) { playing = null; release() }
                val msg = "playEnd ok=$ok $why playedMs=${android.os.SystemClock.elapsedRealtime() - startedAt}"
                // A stop is an expected end, so it is logged at info level, not as a warning.
                if (ok || why == "stopped") VoiceLog.i(msg) else VoiceLog.w(msg)
                onDone(ok)
            }
        }
        playing = finish
        val p = MediaPlayer().also { mp = it }
        try {
            p.setAudioAttributes(speechAttributes())
            p.setDataSource(file.absolutePath)
            p.setVolume(volume, volume)
            p.setOnCompletionListener { finish(true, "completed") }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener { _, what, extra -> finish(false, "error what=$what extra=$extra"); true }
            // Synchronous prepare, which blocks the calling thread until the file is ready.
            p.prepare()
            if (boost) {
                // Created after prepare, once the player has its audio session.
                enhancer = runCatching {
                    LoudnessEnhancer(p.audioSessionId).apply { setTargetGain(800); setEnabled(true) }  // ~+8 dB
                }.getOrNull()  // null if the enhancer can't be created: plays at the stream volume
            }
            p.start()
            val bytes = file.length()
            // duration can throw in some player states; -1 stands for unknown.
            val durMs = runCatching { p.duration }.getOrDefault(-1)
            VoiceLog.i(
                "playStart usage=media/speech bytes=$bytes durationMs=$durMs " +
                    "boost=$boost ${audioState()} routed=${routed(p)}",
            )
        } catch (e: Exception) {
            // Any setup failure ends this play and releases its player, because playing still
            // points at this finish.
            finish(false, "exception=${e.javaClass.simpleName}")
        }
    }

    /** Stops playback and reports the active play as ended with "stopped". */
    override fun stop() {
        // Cleared before invoking, so finish skips its own release and onDone fires once.
        val f = playing; playing = null
        runCatching { mp?.stop() }
        release()
        // Called after release, so a play started from the callback finds no player left over.
        f?.invoke(false, "stopped")
    }

    private fun release() {
        runCatching { enhancer?.release() }; enhancer = null
        runCatching { mp?.release() }; mp = null
    }

    /** Snapshot of volumes, mute, ringer and audio mode for the playback log. */
    private fun audioState(): String {
        // With no context there is no AudioManager, and the state part of the log is empty.
        val a = am ?: return ""
        val musicMuted = runCatching { a.isStreamMute(AudioManager.STREAM_MUSIC) }.getOrDefault(false)
        val ringerMode = runCatching { a.ringerMode }.getOrDefault(-1)
        val mode = runCatching { a.mode }.getOrDefault(-1)   // 0=NORMAL,1=RINGTONE,2=IN_CALL,3=IN_COMMUNICATION
        return "musicVol=${"${audioStateVol(a, AudioManager.STREAM_MUSIC)}"} musicMuted=$musicMuted " +
            "assistantVol=${"${audioStateVol(a, STREAM_ASSISTANT)}"} ringer=$ringerMode mode=$mode"
    }

    private fun audioStateVol(a: AudioManager, stream: Int): String =
        runCatching { "${a.getStreamVolume(stream)}/${a.getStreamMaxVolume(stream)}" }.getOrDefault("?")

    /** The AudioDeviceInfo.TYPE_* the OS routed playback to, or -1 when unknown. */
    private fun routed(p: MediaPlayer): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching { p.routedDevice?.type ?: -1 }.getOrDefault(-1) else -1

    private companion object {
        // Value of the hidden AudioManager.STREAM_ASSISTANT stream.
        const val STREAM_ASSISTANT = 11
    }
}
