/*
 * Makes the phone ring for a find-me command. ring raises the alarm stream to maximum, loops an
 * alarm sound (or a repeating tone when no player starts), vibrates in a repeating pattern and
 * posts a full-screen notification that opens RingActivity. The current session is held in a state
 * flow, and the sound resources and jobs are held in mutable fields. stop clears the session,
 * tears down the sound and the notification, then reports through onFinished. A timeout calls
 * stop(found = false) after MAX_RING_MS.
 */
package app.aldebex.senior.family

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.Clock
import app.aldebex.senior.reminders.AlertNotifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dzwoni telefonem: dźwięk alarmu + wibracje + ekran pełnoekranowy.
 *
 * Dźwięk: kontroler podbija głośność strumienia alarmu do maksimum
 * (przywraca poprzednią po zakończeniu), a dźwięk gra jako usage=ALARM.
 * Po [MAX_RING_MS] dzwonienie gaśnie samo.
 */
class RingController(
    private val context: Context,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : Ringer {

    /**
     * Non-null exactly while ringing. stop uses it as a guard, so only the first stop of a session
     * reaches onFinished.
     */
    private val _session = MutableStateFlow<RingSession?>(null)
    val session: StateFlow<RingSession?> = _session

    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private var toneJob: Job? = null
    /**
     * Alarm volume before ringing. Null means there is nothing to restore.
     */
    private var savedVolume: Int? = null
    private val audio = context.getSystemService(AudioManager::class.java)
    private var timeoutJob: Job? = null

    /**
     * foundAt is the stop time only when found. For example, a session started at 10_000 and
     * stopped as found at 25_000 yields foundAt 25_000 and a duration of 15_000.
     */
    var onFinished: (suspend (commandId: String, foundAt: Long?, ringDurationMs: Long) -> Unit)? = null

    override fun ring(commandId: String, fromName: String) {
        scope.launch(Dispatchers.Main) {
            // A ring during an active session replaces it and silences its sound without reporting
            // the replaced command through onFinished.
            if (_session.value != null) stopSound()
            _session.value = RingSession(commandId, fromName, clock.now())
            startSound()
            vibrate()
            showScreen(commandId, fromName)
            // Without this cancel, the previous session's timer could end the new session early.
            timeoutJob?.cancel()
            timeoutJob = scope.launch {
                delay(MAX_RING_MS)
                stop(found = false)
            }
        }
    }

    override fun stop(found: Boolean) {
        // The session is cleared synchronously, before the launch, so a later stop from the
        // timeout or the user returns here and does not report twice.
        val session = _session.value ?: return
        _session.value = null
        timeoutJob?.cancel()
        scope.launch(Dispatchers.Main) {
            stopSound()
            // Removes the notification that showScreen posted under the same id.
            Channels.cancel(context, 1003)
            val now = clock.now()
            onFinished?.invoke(
                session.commandId,
                if (found) now else null,
                now - session.startedAt,
            )
        }
    }

    private fun startSound() {
        // Podgłoś do maksimum (do przywrócenia po zakończeniu).
        audio?.let { am ->
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // If raising the volume fails, the volume is left as it was, while savedVolume still
            // holds the prior level for stopSound to restore.
            runCatching {
                am.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0,
                )
            }
        }
        val alarmAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Tries the default alarm URI, then the default ringtone URI, skipping null ones. The
        // first player that prepares and starts is kept, and each failed player is released.
        val player = listOfNotNull(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        ).firstNotNullOfOrNull { uri ->
            val mp = MediaPlayer()
            runCatching {
                mp.apply {
                    setAudioAttributes(alarmAttrs)
                    setDataSource(context, uri)
                    isLooping = true
                    prepare()
                    start()
                }
            }.onFailure { mp.release() }.getOrNull()
        }
        if (player != null) {
            this.player = player
            return
        }
        // Fallback: głośny ToneGenerator w pętli.
        tone = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }.getOrNull()
        // Plays an 800 ms tone every 1200 ms, which leaves a 400 ms gap. If the generator could
        // not be created, the loop still runs but stays silent.
        toneJob = scope.launch {
            while (isActive) {
                tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 800)
                delay(1_200L)
            }
        }
    }

    private fun stopSound() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        toneJob?.cancel()
        runCatching { tone?.release() }
        tone = null
        // Restores the volume captured in startSound, if there is one.
        savedVolume?.let { v -> runCatching { audio?.setStreamVolume(AudioManager.STREAM_ALARM, v, 0) } }
        savedVolume = null
        vibrator()?.cancel()
    }

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private fun vibrate() {
        val v = vibrator() ?: return
        runCatching {
            // The pattern waits 0 ms, vibrates 800 ms and pauses 500 ms. Repeat index 0 loops it
            // until stopSound cancels the vibrator.
            val effect = VibrationEffect.createWaveform(longArrayOf(0, 800, 500), 0)
            v.vibrate(effect)
        }
    }

    /** Full-screen intent na ekran blokady + awaryjny startActivity. */
    private fun showScreen(commandId: String, fromName: String) {
        val open = Intent(context, RingActivity::class.java)
            .putExtra("command", commandId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 31 with FLAG_UPDATE_CURRENT means each ring reuses one PendingIntent and
        // replaces its command extra.
        val pending = PendingIntent.getActivity(
            context, 31, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, "ring")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.ring_title))
            .setContentText(context.getString(R.string.ring_from, fromName))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(pending, true)
            .setContentIntent(pending)
        Channels.post(context, 1003, notif)

        // Gdy appka jest na pierwszym planie (lub nie można wysłać
        // powiadomienia), otwórz aktywność wprost.
        if (AlertNotifier.isForeground() || !Channels.canPost(context)) {
            runCatching { context.startActivity(open) }
        }
    }

    /**
     * MAX_RING_MS is the delay the timeout job waits before calling stop with found = false.
     */
    companion object {
        /** Maksymalny czas dzwonienia, potem gaśnie samo. */
        const val MAX_RING_MS = 60_000L
    }
}
