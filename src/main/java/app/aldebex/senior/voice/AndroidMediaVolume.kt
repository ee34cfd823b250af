/*
 * Reads and sets the music stream volume. Any thrown exception becomes a neutral default: 0 for
 * levels, false for mute, and a logged warning when setting fails.
 */
package app.aldebex.senior.voice

import android.content.Context
import android.media.AudioManager

class AndroidMediaVolume(context: Context) : VolumeFloor.MediaVolume {

    private val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun current(): Int = runCatching { am.getStreamVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(0)

    /**
     * A fixed-volume device reports a max of 0, the same as a failure, so callers see no
     * adjustable range.
     */
    override fun max(): Int =
        runCatching { if (am.isVolumeFixed) 0 else am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }.getOrDefault(0)

    override fun muted(): Boolean = runCatching { am.isStreamMute(AudioManager.STREAM_MUSIC) }.getOrDefault(false)

    override fun set(index: Int, show: Boolean) {
        // ミュート中なら先に解除する
        runCatching {
            if (am.isStreamMute(AudioManager.STREAM_MUSIC)) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
        // Kept in its own runCatching, so a failed unmute above does not stop this set.
        runCatching {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, index, if (show) AudioManager.FLAG_SHOW_UI else 0)
        }.onFailure { VoiceLog.w("volume set failed: ${it.javaClass.simpleName}") }
    }
}
