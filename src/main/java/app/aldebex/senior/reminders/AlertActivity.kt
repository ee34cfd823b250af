package app.aldebex.senior.reminders

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope

import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.AddressForm
import app.aldebex.model.VoiceReplies
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.R
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.voice.Answer
import app.aldebex.senior.voice.Question
import app.aldebex.senior.voice.QuestionKind
import app.aldebex.senior.voice.SpeechPriority
import app.aldebex.senior.voice.VoiceFirst

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class AlertActivity : ComponentActivity() {

    /** The alarm on screen, or null before one is loaded. */
    private var fire by mutableStateOf<AlarmFire?>(null)
    private var details by mutableStateOf<AlertDetails?>(null)
    private var blueprint by mutableStateOf(ConfigRepository.DEFAULT_BLUEPRINT)
    private var answered by mutableStateOf<AlertAnswer?>(null)

    private val queue = AlertQueue<AlarmFire> { it.key }

    private var player: MediaPlayer? = null
    private var soundJob: Job? = null
    private var showJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On older versions this wakes a sleeping, locked phone. The lock is kept: the
        // senior confirms on this screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Volume keys adjust the media stream while this screen is open.
        volumeControlStream = AudioManager.STREAM_MUSIC

        load(intent)
        setContent {
            AldebexTheme(blueprint) {
                fire?.let { AlertContent(it, details, blueprint, answered, ::answer) }
            }
        }

        // An alert closed elsewhere leaves the queue; if it was on screen and nobody
        // answered it here, the next one is shown.
        lifecycleScope.launch {
            AlertBus.closed.collect { key ->
                if (queue.close(key) && answered == null) advance()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        load(intent)
    }

    /** Take an alarm in and show it when the queue accepts it. */
    private fun load(intent: Intent) {
        val incoming = AlarmFire.from(intent)
        if (incoming == null) {
            // A launch without an alarm closes the screen unless an alert is already up.
            if (queue.current == null) finish()
            return
        }
        // When offer returns false, the alert on screen is left as it is.
        if (queue.offer(incoming)) show(incoming)
    }

    /** Replace the alert on screen with the next one waiting, or close when there is
     *  no next one. */
    private fun advance() {
        val next = queue.next()
        if (next == null) finish() else show(next)
    }

    private fun show(incoming: AlarmFire) {
        fire = incoming
        // Cleared so the new alert can be answered and the closed-bus handler can advance it.
        answered = null
        details = null
        // Cancelling the previous show and its sound keeps the last alert's ring and speech timers
        // from running into this one.
        showJob?.cancel()
        stopSound()
        val app = (application as AldebexApp).container
        // The mirror first — the right colours before the data store is even open.
        blueprint = app.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT

        showJob = lifecycleScope.launch {
            // Medication details are read only behind the lock.
            if (app.isUnlocked) {
                blueprint = app.config.currentBlueprint()
                if (incoming.kind == "MED") {
                    app.config.medicationsNow()
                        .firstOrNull { it.plan.id == incoming.itemId }
                        ?.let {
                            details = AlertDetails(
                                it.plan.dose,
                                it.plan.instructions,
                                it.plan.color,
                                it.photoPath,
                            )
                        }
                }
            }

            startSound()

            // Let the ring start before the alert speaks.
            delay(700L)

            val spoken =
                if (incoming.kind == "MED") {
                    getString(
                        R.string.alert_spoken_med,
                        incoming.title,
                        listOfNotNull(details?.dose, details?.instructions).joinToString("، "),
                    )
                } else {
                    getString(R.string.alert_spoken_reminder, incoming.title)
                }

            // Voice-first is used only when unlocked, matching the medication details above.
            val voiceFirst = blueprint.voice.voiceFirst && app.isUnlocked
            if (voiceFirst) {
                app.start()
                val ready =
                    withTimeoutOrNull(VOICE_READY_MS) { app.voiceFirst.ui.first { it.enabled } }
                // Null means the voice path did not come up within 1.5 s; the alert then falls
                // through to the plain spoken path below.
                if (ready != null) {
                    delay(VOICE_RING_MS)
                    stopSound()
                    // A non-medication reminder is only read out; nothing waits for a spoken
                    // reply.
                    if (incoming.kind != "MED") {
                        app.speech.say(spoken, SpeechPriority.ALARM)
                        return@launch
                    }
                    // The question form follows the senior's address form.
                    val asked =
                        spoken + " " + if (blueprint.addressForm == AddressForm.TO) "خوردی؟" else "خوردید؟"
                    val said =
                        app.voiceFirst.ask(
                            Question(
                                text = asked,
                                kind = QuestionKind.DOSE,
                                labels = VoiceFirst.DOSE_LABELS,
                                priority = SpeechPriority.ALARM,
                            ),
                        )
                    when ((said as? Answer.Dose)?.intent) {
                        app.aldebex.engine.voice.Intent.DOSE_TAKEN -> answer(AlertAnswer.TAKEN)
                        app.aldebex.engine.voice.Intent.DOSE_SNOOZE -> answer(AlertAnswer.LATER)
                        app.aldebex.engine.voice.Intent.DOSE_UNSURE -> answer(AlertAnswer.UNSURE)
                        else -> {
                            // Any other reply leaves the alert to the buttons.
                        }
                    }
                    // Whatever was heard, the plain spoken path below is skipped so the alert is
                    // not read twice.
                    return@launch
                }
            }

            if (blueprint.voice.replies == VoiceReplies.SPOKEN) {
                app.speaker.speak(spoken, blueprint.voice.rate)
            }
            // The ring stops after 60 s, but the alert stays on screen until answered or closed.
            delay(RING_MS)
            stopSound()
        }
    }

    private fun answer(a: AlertAnswer) {
        val open = fire ?: return
        if (answered != null) return          // a double tap must not record twice
        answered = a
        stopSound()
        val app = (application as AldebexApp).container
        app.speaker.stop()
        // Silence the voice-first turn so a tap cuts over immediately.
        if (blueprint.voice.voiceFirst && app.isUnlocked) {
            app.voiceFirst.onAnswerButton(Answer.Silence)
        }
        // The app scope keeps the answer being recorded after this screen advances or finishes.
        app.appScope.launch { app.alertEngine.answer(open, a) }
        lifecycleScope.launch {
            // The chosen answer stays visible for 1.6 s before the next alert or closing.
            delay(1_600L)
            advance()
        }
    }

    private fun startSound() {
        // A second call while a player exists or one is still being prepared would otherwise start
        // two loops.
        if (player != null || soundJob?.isActive == true) return
        vibrator()?.let {
            runCatching {
                // Off 0, on 600, off 400, on 600, off 1200 ms, repeating from index 0: two buzzes
                // every 2.8 s until cancelled. A failed vibrate does not stop the ring.
                it.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 600, 400, 600, 1200),
                        0,
                    ),
                )
            }
        }
        // Without an alarm or notification tone there is no sound, but the vibration already
        // started keeps going.
        val uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return
        val volume = if (blueprint.voice.volumeBoost) 1f else 0.7f

        soundJob = lifecycleScope.launch {
            val opened =
                withContext(Dispatchers.IO + NonCancellable) {
                    runCatching {
                        MediaPlayer().apply {
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build(),
                            )
                            setDataSource(this@AlertActivity, uri)
                            isLooping = true
                            setVolume(volume, volume)
                            prepare()
                        }
                    }.getOrNull()
                }
            if (opened == null) return@launch
            // The job was cancelled while preparing, which means the alert was stopped or
            // replaced; this player is released and never stored or started.
            if (!isActive) {
                runCatching { opened.release() }
                return@launch
            }

            player = opened
            runCatching { opened.start() }
        }
    }

    private fun stopSound() {
        // Cancel before touching player: a prepare still in flight then releases its own player
        // instead of assigning one that would ring on unstopped.
        soundJob?.cancel()
        soundJob = null
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
            player = null
        }
        vibrator()?.cancel()
    }

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }

    override fun onDestroy() {
        // The ring and vibration must not outlive the screen.
        stopSound()
        super.onDestroy()
    }

    data class AlertDetails(
        val dose: String?,
        val instructions: String?,
        val color: String?,
        val photoPath: String?,
    )

    companion object {
        const val RING_MS = 60_000L

        /** How long the voice path gets to come up before the alert falls back to
         *  reading itself out like every other alert. */
        const val VOICE_READY_MS = 1_500L

        /** How long the alarm rings before it stops and a voice-first senior is
         *  spoken to. */
        const val VOICE_RING_MS = 3_000L
    }
}
