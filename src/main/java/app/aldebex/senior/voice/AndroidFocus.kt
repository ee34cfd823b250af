/*
 * Reference-counts speech audio focus: only the first acquire requests transient, duck-permitting
 * focus, and the release that brings the count back to zero abandons it. A system loss or
 * transient loss calls onLost. It also reports whether the phone is in a call mode.
 */
package app.aldebex.senior.voice

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

import java.util.concurrent.atomic.AtomicInteger

class AndroidFocus(
    context: Context,
    private val onLost: () -> Unit, // フォーカス喪失(LOSS / LOSS_TRANSIENT)時に呼ばれる
) : ManagedSpeaker.Focus {

    private val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Number of unmatched acquire calls; focus is held while this is above zero.
     */
    private val holders = AtomicInteger()
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(speechAttributes())
        .setOnAudioFocusChangeListener {
            VoiceLog.i("focusChange $it")
            when (it) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                -> onLost()
            }
        }
        .build()

    override fun acquire() {
        // 最初の保持者だけがフォーカスを要求する
        if (holders.getAndIncrement() == 0) {
            // A thrown request is logged as -1 instead of propagating to the caller.
            val result = runCatching { am.requestAudioFocus(request) }.getOrDefault(-1)
            VoiceLog.i("focus request=$result")
        }
    }

    override fun release() {
        // 最後の保持者が解放したときだけフォーカスを返す
        if (holders.get() <= 0) return
        if (holders.decrementAndGet() == 0) {
            runCatching { am.abandonAudioFocusRequest(request) }
        }
    }

    // 通話中・着信中・通信中のいずれかか
    fun inCall(): Boolean = runCatching {
        am.mode == AudioManager.MODE_IN_CALL ||
            am.mode == AudioManager.MODE_RINGTONE ||
            am.mode == AudioManager.MODE_IN_COMMUNICATION
    }.getOrDefault(false)
}
