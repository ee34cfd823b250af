package app.aldebex.network.talk

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * The phone's audio while a talk is live: whether another call has it, and the talk's own mode,
 * route and audio focus.
 */
class VoiceRoute(context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var modeBefore: Int? = null
    private var speakerBefore = false

    /** A phone call, another app's voice call or a ringing phone has the audio now. */
    fun busyElsewhere(): Boolean = when (audio?.mode) {
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_IN_COMMUNICATION,
        AudioManager.MODE_RINGTONE,
        AudioManager.MODE_CALL_SCREENING,
        -> true
        else -> false
    }

    /**
     * Takes the audio for the talk: other sounds pause, the phone goes into its voice-call mode
     * (so the microphone gets the call's processing) and, with [speaker], the talk is heard on the
     * loudspeaker rather than the earpiece. [leave] puts everything back.
     */
    fun enter(speaker: Boolean) {
        val am = audio ?: return
        if (modeBefore != null) return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        runCatching { am.requestAudioFocus(request) }
        focus = request
        modeBefore = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (speaker) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            }
        } else {
            @Suppress("DEPRECATION")
            speakerBefore = am.isSpeakerphoneOn
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = speaker
        }
    }

    /** Gives the audio back as it was before [enter]. */
    fun leave() {
        val am = audio ?: return
        val mode = modeBefore ?: return
        modeBefore = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = speakerBefore
        }
        am.mode = mode
        focus?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focus = null
    }
}
