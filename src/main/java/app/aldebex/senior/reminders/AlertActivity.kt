/*
 * Shows a full-screen alert for an incoming alarm, rings and vibrates, speaks it or asks about it
 * by voice, and records the senior's answer. Intents arrive through onCreate or onNewIntent and go
 * to load, which hands each alarm to AlertQueue. An accepted alarm goes to show, which resets the
 * screen state, reads details when the app is unlocked, starts the sound, and then takes either
 * the voice-first path or the spoken-and-ring path. Answers from buttons or voice go through
 * answer, which takes one answer only, stops sound and speech, passes the result to the alert
 * engine and advances after a short pause. The Compose state fields drive AlertContent, and
 * showJob and soundJob are cancelled before a new alert starts so the old coroutines cannot act on
 * the new one.
 */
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
import app.aldebex.engine.voice.Intent as VoiceIntent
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

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Blueprint
import coil.compose.rememberAsyncImagePainter
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.comparisons.maxOf

class AlertActivity : ComponentActivity() {

    /** The alarm on screen, or null before one is loaded. */
    private var fire by mutableStateOf<AlarmFire?>(null)
    /**
     * Medication details for the alert on screen. They stay null for non-MED alarms, while the app
     * is locked, or when no current medication matches the alarm's itemId; AlertContent then shows
     * the fire's subtitle instead.
     */
    private var details by mutableStateOf<AlertDetails?>(null)
    /**
     * Starts as the default and can change twice per show: first from the mirror, then from config
     * once unlocked. AldebexTheme recomposes on each change.
     */
    private var blueprint by mutableStateOf(ConfigRepository.DEFAULT_BLUEPRINT)
    /**
     * Non-null once an answer is taken. It hides the buttons, stops the flash tint, blocks a
     * second answer, and keeps a close event from the bus from advancing while the confirmation is
     * up.
     */
    private var answered by mutableStateOf<AlertAnswer?>(null)

    /**
     * Alarms are keyed by AlarmFire.key, so offers and the bus's close events match alarms by that
     * key.
     */
    private val queue = AlertQueue<AlarmFire> { it.key }

    /**
     * Looping alarm player. It is set only after it has been prepared, and it is released and
     * cleared in stopSound.
     */
    private var player: MediaPlayer? = null
    /**
     * Coroutine that prepares the player; while it is active, startSound does nothing.
     */
    private var soundJob: Job? = null
    /**
     * The per-alert sequence started in show; cancelled by the next show or by answer.
     */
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

        // Loading before setContent means the first composition already has fire set, or the
        // activity is already finishing when the intent carries no alarm.
        load(intent)
        setContent {
            AldebexTheme(blueprint) {
                // Nothing is drawn while fire is null; ::answer is the one callback that every
                // button uses.
                fire?.let { AlertContent(it, details, blueprint, answered, ::answer) }
            }
        }

        // An alert closed elsewhere leaves the queue; if it was on screen and nobody
        // answered it here, the next one is shown.
        lifecycleScope.launch {
            // Collected in lifecycleScope, so listening stops when the activity is destroyed.
            AlertBus.closed.collect { key ->
                if (queue.close(key) && answered == null) advance()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An alarm that arrives while this screen is open comes in here; it replaces the alert on
        // screen only if the queue's offer accepts it.
        load(intent)
    }

    /** Take an alarm in and show it when the queue accepts it. */
    private fun load(intent: Intent) {
        // from returns null when the intent does not describe an alarm.
        val incoming = AlarmFire.from(intent)
        if (incoming == null) {
            // A launch without an alarm closes the screen unless an alert is already up.
            if (queue.current == null) finish()
            return
        }
        // When offer returns false, nothing on screen changes.
        if (queue.offer(incoming)) show(incoming)
    }

    /** Replace the alert on screen with the next one waiting, or close when there is
     *  no next one. */
    private fun advance() {
        // next returns null when no alert is waiting.
        val next = queue.next()
        if (next == null) finish() else show(next)
    }

    /**
     * Resets the screen for incoming and runs its ring-and-speak sequence. The order matters:
     * answered and details are cleared and the previous showJob and sound are stopped before
     * anything new starts, so a late step of the old alert cannot ring over or answer the new one.
     */
    private fun show(incoming: AlarmFire) {
        fire = incoming
        answered = null
        details = null
        showJob?.cancel()
        stopSound()
        val app = (application as AldebexApp).container
        // The mirror first — the right colours before the data store is even open.
        blueprint = app.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT

        showJob = lifecycleScope.launch {
            // Medication details are read only behind the lock.
            if (app.isUnlocked()) {
                // This replaces the mirror's copy before startSound and the voice checks below
                // read it, so volumeBoost and the voice settings come from the store whenever the
                // app is unlocked.
                blueprint = app.config.currentBlueprint()
                // The plan is matched by id against incoming.itemId; the first match wins, and no
                // match leaves details null.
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

            // Runs after the details load; startSound returns early if a player or an active sound
            // job already exists.
            startSound()

            // Let the ring start before the alert speaks.
            delay(700L)

            // For MED, the dose and instructions that are present are joined. For example, dose "2
            // tablets" with no instructions passes just "2 tablets" to the template; with neither,
            // an empty string is passed.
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

            // Voice-first also needs the unlocked app, the same condition the details read uses
            // above.
            val voiceFirst = blueprint.voice.voiceFirst && app.isUnlocked()
            if (voiceFirst) {
                app.start()
                // ready is null if enabled does not turn true within VOICE_READY_MS. The code then
                // falls through to the spoken path below, with the ring still going.
                val ready =
                    withTimeoutOrNull(VOICE_READY_MS) { app.voiceFirst.ui.first { it.enabled } }
                if (ready != null) {
                    // The alarm rings for 3 s more before it is silenced, so speech starts about
                    // 0.7 s plus up to 1.5 s plus 3 s after the alert opens.
                    delay(VOICE_RING_MS)
                    stopSound()
                    // A reminder is only read out at alarm priority and the sequence ends there;
                    // the ring stays off and the buttons remain for the answer.
                    if (incoming.kind != "MED") {
                        app.speech.say(spoken, SpeechPriority.ALARM)
                        return@launch
                    }
                    // The question is the spoken text plus a question word whose form follows
                    // blueprint.addressForm.
                    val asked =
                        spoken + " " + if (blueprint.addressForm == AddressForm.TO) "خوردی؟" else "خوردید؟"
                    val said =
                        app.voiceFirst.ask(
                            Question(
                                prompt = asked,
                                kind = QuestionKind.DOSE,
                                choices = VoiceFirst.DOSE_LABELS,
                                priority = SpeechPriority.ALARM,
                            ),
                        )
                    // A reply that is not an Answer.Dose, or a null reply, gives null here and
                    // lands in the else branch.
                    when ((said as? Answer.Dose)?.intent) {
                        VoiceIntent.DOSE_TAKEN -> answer(AlertAnswer.TAKEN)
                        VoiceIntent.DOSE_SNOOZE -> answer(AlertAnswer.LATER)
                        VoiceIntent.DOSE_UNSURE -> answer(AlertAnswer.UNSURE)
                        else -> {
                            // Any other reply leaves the alert to the buttons.
                        }
                    }
                    // This return skips the fallback speech and the 60-second ring, whether or not
                    // a reply was recognised.
                    return@launch
                }
            }

            // Reached when voice-first is off, the app is locked, or the voice path did not get
            // ready in time.
            if (blueprint.voice.replies == VoiceReplies.SPOKEN) {
                app.speaker.speak(spoken, blueprint.voice.rate)
            }
            // Rings for RING_MS (60 s) and then stops; the buttons stay until the senior answers.
            delay(RING_MS)
            stopSound()
        }
    }

    /**
     * Records one answer for the alert on screen, from a button or from the voice path. When the
     * voice path calls it from inside showJob, the rest of this method still runs after the
     * cancel, because a coroutine is only cancelled at its next suspension.
     */
    private fun answer(a: AlertAnswer) {
        val open = fire ?: return
        if (answered != null) return          // a double tap must not record twice
        answered = a
        // Cancelling ends any pending delay, speech or voice step of this alert's sequence.
        showJob?.cancel()
        stopSound()
        val app = (application as AldebexApp).container
        app.speaker.stop()
        // Silence the voice-first turn so a tap cuts over immediately.
        if (blueprint.voice.voiceFirst && app.isUnlocked()) {
            app.voiceFirst.onAnswerButton(Answer.Silence)
        }
        // Launched on app.appScope, not on this activity's lifecycleScope, so the finish in
        // advance does not cancel the recording through that scope.
        app.appScope.launch { app.alertEngine.answer(open, a) }
        // The confirmation stays on screen for 1.6 s before the next alert is shown or the screen
        // closes.
        lifecycleScope.launch {
            delay(1_600L)
            advance()
        }
    }

    private fun startSound() {
        // This guard makes a second call during one alert do nothing.
        if (player != null || soundJob?.isActive == true) return
        // Pattern: 0 ms wait, 600 on, 400 off, 600 on, 1200 off. Repeat index 0 loops it from the
        // start until stopSound cancels it; any failure is swallowed by runCatching.
        vibrator()?.let {
            runCatching {
                it.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(0, 600, 400, 600, 1200),
                        0,
                    ),
                )
            }
        }
        // Falls back to the notification sound. If neither exists, the method returns with only
        // vibration running.
        val uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return
        // Full volume with the boost, 0.7 otherwise, applied to both channels below.
        val volume = if (blueprint.voice.volumeBoost) 1f else 0.7f

        soundJob = lifecycleScope.launch {
            // NonCancellable outside the IO switch, so the prepared player comes back even to a
            // cancelled job (a cancelled withContext would drop it) and is released below.
            val opened =
                withContext(NonCancellable) { withContext(Dispatchers.IO) {
                    // A new player is made on each call. If any setup step fails, it is released
                    // and opened becomes null.
                    val mp = MediaPlayer()
                    runCatching {
                        mp.apply {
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
                    }.onFailure { mp.release() }.getOrNull()
                } }
            // Without a player the alert keeps only its vibration.
            if (opened == null) return@launch
            // The job was cancelled while the player was being prepared, for example by stopSound,
            // so the player is released instead of kept.
            if (!isActive) {
                runCatching { opened.release() }
                return@launch
            }

            // player is assigned only after the isActive check. stopSound therefore either cancels
            // the job first or finds this player and releases it.
            player = opened
            runCatching { opened.start() }
        }
    }

    /**
     * Works when nothing is playing: the job and player are null-checked, and the vibrator is
     * cancelled in every case.
     */
    private fun stopSound() {
        soundJob?.cancel()
        soundJob = null
        player?.let {
            // stop and release are wrapped separately, so a failing stop still lets release run,
            // and player is cleared either way.
            runCatching { it.stop() }
            runCatching { it.release() }
            player = null
        }
        vibrator()?.cancel()
    }

    /**
     * API 31 and later use VibratorManager's default vibrator; older versions use the vibrator
     * service. Null when none is available.
     */
    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }

    override fun onDestroy() {
        // Stops sound and vibration; the coroutines in lifecycleScope end with the lifecycle.
        stopSound()
        super.onDestroy()
    }

    /**
     * Taken from the matched plan; color is a hex string read by AldebexColors.fromHex. Any field
     * may be null.
     */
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

/**
 * Draws one alert from the activity's state and reports taps only through onAnswer; it holds no
 * alert state itself.
 */
@Composable
private fun AlertContent(
    fire: AlarmFire,
    details: AlertActivity.AlertDetails?,
    bp: Blueprint,
    answered: AlertAnswer?,
    onAnswer: (AlertAnswer) -> Unit,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val isMed = fire.kind == "MED"

    // Pulsing attention tint while unanswered, when flash alerts are on and animations are enabled.
    val tint = if (bp.feedback.flashAlerts && answered == null && ValueAnimator.areAnimatorsEnabled()) {
        // Alpha moves from 0 to 0.35 over 500 ms and back, repeating. When the condition is false,
        // tint is 0 and the overlay is invisible.
        val inf = rememberInfiniteTransition(label = "flash")
        val a by inf.animateFloat(0f, 0.35f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "flashA")
        a
    } else 0f

    // dueAt is read as epoch milliseconds and turned into the device's local time for the "at"
    // line.
    val time = LocalDateTime.ofInstant(Instant.ofEpochMilli(fire.dueAt), ZoneId.systemDefault()).toLocalTime()

    Box(Modifier.fillMaxSize().background(c.background), contentAlignment = Alignment.TopStart) {
        // An overlay in the attention colour, drawn over the background with tint as its alpha.
        Box(Modifier.fillMaxSize().background(c.attention.copy(alpha = tint)))
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(12.dp))

            // Reference photo, or an icon on the pill colour.
            val photo = details?.photoPath
            // The photo is loaded from its file path; with no photoPath, the icon below is shown
            // instead.
            val painter = if (photo != null) rememberAsyncImagePainter(File(photo)) else null
            Box(
                Modifier.size(160.dp).clip(CircleShape)
                    .background(details?.color?.let { AldebexColors.fromHex(it) } ?: c.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (painter != null) {
                    Image(painter, stringResource(R.string.alert_photo_desc), contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize())
                } else {
                    // The icon is tinted with onPill of the pill colour, or with the accent colour
                    // when there is no colour.
                    Icon(if (isMed) AldebexIcons.pill else AldebexIcons.clock, null,
                        Modifier.size(88.dp),
                        tint = details?.color?.let { onPill(it) } ?: c.accent)
                }
            }

            // For a medication the title goes into the medication template.
            // For anything else it is shown as is.
            val title = if (isMed) stringResource(R.string.alert_med_title, fire.title) else fire.title
            Text(
                title,
                style = t.type.headline, color = c.text, textAlign = TextAlign.Center,
                modifier = Modifier.semantics {
                    heading()
                    // Announced by the screen reader as soon as the alert opens.
                    liveRegion = LiveRegionMode.Assertive
                },
            )
            Text(
                stringResource(R.string.alert_at, PersianTime.spokenTime(time)),
                style = t.type.title, color = c.textSecondary,
            )
            // Dose and instructions; without details, the fire's own subtitle.
            val detail = listOfNotNull(details?.dose, details?.instructions,
                if (details == null) fire.subtitle else null).joinToString(" \u00b7 ")
            // For example, dose "1" and instructions "after food" give "1 · after food". Null
            // details give the subtitle alone; details with neither field give a blank line, which
            // is not shown.
            if (detail.isNotBlank()) {
                Text(detail, style = t.type.body, color = c.text, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(8.dp))

            // The buttons show until an answer exists; after that only the confirmation is shown.
            if (answered == null) {
                // Big confirm — at least the minimum touch target and 80dp tall.
                val takenLabel = stringResource(if (isMed) R.string.alert_taken else R.string.alert_done)
                BigButton(
                    takenLabel,
                    { onAnswer(AlertAnswer.TAKEN) },
                    Modifier.fillMaxWidth().height(maxOf(t.minTarget, 80.dp)),
                    style = BigButtonStyle.SUCCESS, icon = AldebexIcons.check,
                )
                // "Later" gets at least 72 dp of height or the theme's minimum touch target,
                // whichever is larger.
                BigButton(
                    stringResource(R.string.alert_later),
                    { onAnswer(AlertAnswer.LATER) },
                    Modifier.fillMaxWidth().height(maxOf(t.minTarget, 72.dp)),
                    style = BigButtonStyle.SECONDARY, icon = AldebexIcons.clock,
                )
                // "Unsure" appears only for medication, matching the voice path, which asks only
                // for MED alarms.
                if (isMed) {
                    BigButton(
                        stringResource(R.string.alert_unsure),
                        { onAnswer(AlertAnswer.UNSURE) },
                        Modifier.fillMaxWidth().height(maxOf(t.minTarget, 72.dp)),
                        style = BigButtonStyle.SECONDARY,
                    )
                }
            } else {
                // Covers the three AlertAnswer cases that answer can set.
                val messageRes = when (answered) {
                    AlertAnswer.TAKEN -> R.string.alert_recorded_taken
                    AlertAnswer.LATER -> R.string.alert_recorded_later
                    AlertAnswer.UNSURE -> R.string.alert_recorded_unsure
                }
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.success).padding(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(messageRes),
                        style = t.type.title, color = c.onSuccess, textAlign = TextAlign.Center,
                        modifier = Modifier.semantics {
                            // Polite, so the confirmation is announced without cutting off speech
                            // already in progress.
                            liveRegion = LiveRegionMode.Polite
                        },
                    )
                }
            }
        }
    }
}
