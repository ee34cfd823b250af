/*
 * Runs the full-screen talk surface. The activity wakes the device, shows over the lock screen,
 * keeps the screen on and renders TalkScreenContent from two flows: the controller's ui state and
 * the container's caption. It finishes itself once the phase reaches IDLE. TalkScreenContent turns
 * the session's phase and mode into a status line, a live timer, a countdown, a presence caption
 * and a set of buttons for each phase, and every button calls back into the same TalkController.
 * HoldToTalk turns a press-and-hold into a pressTalk/releaseTalk pair, and onResume/onPause report
 * screen visibility to that controller.
 */
package app.aldebex.senior.talk

import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.data.ConfigRepository
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.aldebex.senior.R
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.senior.calls.contactPhoto
import app.aldebex.senior.ui.QuickButton
import kotlinx.coroutines.delay

/**
 * The connected-talk surface, shown over the lock screen with the screen kept on.
 */
class TalkActivity : ComponentActivity() {
    /**
     * Resolved once, on first access, and then shared by the composition and the resume/pause
     * callbacks, so all of them talk to one controller.
     */
    private val controller by lazy { TalkController.from(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and wake the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Below API 27 the window flags are the only way to show over the keyguard and turn
            // the screen on; from 27 the activity methods in the else branch take their place.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Keep-screen-on is added on every API level, outside the version branch above.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The volume buttons move the media stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // The cast assumes the manifest's application class is AldebexApp; any other class throws
        // ClassCastException here.
        val container = (application as AldebexApp).container
        setContent {
            // When the mirror has no blueprint, the default blueprint is used, so theming never
            // waits on configuration.
            AldebexTheme(blueprint = container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT) {
                // Both flows are collected only while the lifecycle is at least STARTED, so
                // updates stop arriving while the activity is stopped.
                val ui by controller.ui.collectAsStateWithLifecycle()
                val caption by container.captions.caption.collectAsStateWithLifecycle()
                // Close once the talk goes idle.
                LaunchedEffect(ui.phase) {
                    // Every other phase, including ENDED, leaves the screen up, so the end line
                    // stays visible until the controller moves to IDLE.
                    if (ui.phase == TalkController.Phase.IDLE) finish()
                }
                TalkScreenContent(ui, caption, controller)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Visibility is reported on every resume and pause, not just once, so the controller
        // always holds the screen's current state.
        controller.onScreen(true)
    }

    override fun onPause() {
        // The controller hears that the screen is gone before super.onPause runs.
        controller.onScreen(false)
        super.onPause()
    }
}

@Composable
fun TalkScreenContent(
    ui: TalkController.Ui,
    caption: String?,
    controller: TalkController,
) {
    val c = AldebexTheme.colors
    // With no session the composable emits nothing at all, not even the background, and returns
    // before any state or animation is set up.
    val s = ui.session ?: return
    val phase = ui.phase

    // A ticking clock for the in-call timer (and only while live).
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the phase changes. The loop tests the phase captured at launch,
    // so outside LIVE it exits at once. In LIVE it refreshes now every second until the effect is
    // cancelled by the next phase change.
    LaunchedEffect(phase) {
        while (phase == TalkController.Phase.LIVE) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // A slow pulse for the portrait.
    val pulse = rememberInfiniteTransition("talk")
    // The pulse runs all the time, from 0.94 to 1.06 over 650 ms and back. It is applied only in
    // the phases chosen by the Box below; at other times the scale is 1.
    val scale by pulse.animateFloat(
        0.94f,
        1.06f,
        infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "scale",
    )

    val ptt = s.mode == TalkMode.PTT
    // The status line under the person's name; screen readers announce it
    // as a polite live region.
    val statusText = when (phase) {
        // Ringing text depends on the mode: PTT and direct calls use different strings, both
        // naming the member.
        TalkController.Phase.OFFERED -> stringResource(R.string.talk_connecting)
        TalkController.Phase.RINGING ->
            stringResource(if (ptt) R.string.talk_ringing_ptt else R.string.talk_ringing_call, s.memberName)
        TalkController.Phase.ANNOUNCING -> stringResource(R.string.talk_connected, s.memberName)
        // The order sets priority in LIVE: reconnecting beats everything, then the member holding
        // the floor, then the user's own talking, then the listen-only or hold hint. For example,
        // a PTT session that is reconnecting while the member holds the floor shows only the
        // reconnecting text.
        TalkController.Phase.LIVE -> when {
            ui.reconnecting -> stringResource(R.string.talk_reconnecting)
            ptt && s.floor == TalkParty.MEMBER ->
                stringResource(R.string.talk_member_speaking, s.memberName)
            ptt && ui.talking -> stringResource(R.string.talk_you_speaking)
            ptt -> stringResource(if (ui.listenOnly) R.string.talk_listen_only else R.string.talk_hold_hint)
            else -> stringResource(if (ui.talking) R.string.talk_in_call_mic else R.string.talk_in_call)
        }
        // A custom end line from the controller wins; otherwise the generic ended text is shown.
        TalkController.Phase.ENDED -> ui.endLine ?: stringResource(R.string.talk_ended)
        TalkController.Phase.IDLE -> ""
    }
    // The caption is shown only when it is non-blank and the phase is anything but LIVE.
    val presence = caption?.takeIf { it.isNotBlank() && phase != TalkController.Phase.LIVE }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
    ) {
        // The header names the scope (push-to-talk or direct call) from the session mode.
        Text(
            stringResource(if (ptt) R.string.scope_voice_ptt else R.string.scope_call_direct),
            style = AldebexTheme.type.title,
            color = c.textSecondary,
        )

        // The portrait pulses while ringing, while announcing, and while the
        // other side holds the floor.
        Box(
            modifier = Modifier.scale(
                if (phase == TalkController.Phase.RINGING ||
                    phase == TalkController.Phase.ANNOUNCING ||
                    (ptt && s.floor == TalkParty.MEMBER)
                ) scale else 1f,
            ),
        ) {
            ContactAvatar(
                name = s.memberName,
                photo = contactPhoto(ui.photoPath),
                size = 150.dp,
            )
        }

        // listOfNotNull drops a null relation label, so the line is just the name then; otherwise
        // it reads name · label. The font is 1.2× the headline size on top of the display style.
        Text(
            listOfNotNull(s.memberName, s.relationLabel).joinToString(" · "),
            style = AldebexTheme.type.display.copy(
                fontSize = AldebexTheme.type.headline.fontSize * 1.2f,
            ),
            color = c.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )

        Text(
            statusText,
            style = AldebexTheme.type.title,
            color = c.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )

        if (phase == TalkController.Phase.LIVE) {
            // Whole seconds since liveAt; a null liveAt gives 0, and a liveAt later than now is
            // clamped to 0. For example, 125 s formats as 02:05, which is then converted to
            // Persian digits.
            val elapsed = ((now - (s.liveAt ?: now)) / 1000).coerceAtLeast(0)
            Text(
                PersianDigits.toPersian(
                    "%02d:%02d".format(elapsed / 60, elapsed % 60),
                ),
                style = AldebexTheme.type.headline,
                color = c.textSecondary,
            )
        }

        // The microphone countdown appears only while the controller supplies a non-null value, in
        // any phase.
        ui.countdown?.let { left ->
            Text(
                stringResource(R.string.talk_mic_in, PersianDigits.toPersian(left)),
                style = AldebexTheme.type.body,
                color = c.textSecondary,
                textAlign = TextAlign.Center,
            )
        }

        presence?.let {
            Text(
                it,
                style = AldebexTheme.type.body,
                color = c.textSecondary,
                textAlign = TextAlign.Center,
            )
        }

        // Phase-specific buttons: OFFERED and ANNOUNCING get only "not now", RINGING gets answer
        // plus "not now", LIVE may get the push-to-talk button, and ENDED and IDLE get nothing
        // here.
        when (phase) {
            // remember(controller) keeps each click lambda the same object across recompositions,
            // and makes a new one only if the controller changes.
            TalkController.Phase.OFFERED,
            TalkController.Phase.ANNOUNCING,
            -> QuickButton(
                text = stringResource(R.string.talk_not_now),
                icon = AldebexIcons.close,
                style = BigButtonStyle.SECONDARY,
                height = 72.dp,
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(controller) { { controller.hangUp(true) } },
            )

            TalkController.Phase.RINGING -> {
                QuickButton(
                    text = stringResource(R.string.talk_answer),
                    icon = AldebexIcons.check,
                    style = BigButtonStyle.SUCCESS,
                    height = 96.dp,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(controller) { controller::answer },
                )
                QuickButton(
                    text = stringResource(R.string.talk_not_now),
                    icon = AldebexIcons.close,
                    style = BigButtonStyle.SECONDARY,
                    height = 72.dp,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(controller) { { controller.hangUp(true) } },
                )
            }

            TalkController.Phase.LIVE -> {
                // A PTT session in listen-only mode shows no talk button at all. Otherwise the
                // button is disabled while the member holds the floor.
                if (ptt && !ui.listenOnly) {
                    HoldToTalk(
                        talking = ui.talking,
                        enabled = s.floor != TalkParty.MEMBER,
                        onPress = remember(controller) { controller::pressTalk },
                        onRelease = remember(controller) { controller::releaseTalk },
                    )
                }
            }

            else -> Unit
        }

        // The hang-up button appears in every phase except ENDED. Unlike "not now", which calls
        // hangUp(true), it calls hangUpOnOpen.
        if (phase != TalkController.Phase.ENDED) {
            Spacer(Modifier.height(4.dp))
            // Hanging up is the large danger-styled button.
            QuickButton(
                text = stringResource(R.string.talk_hang_up),
                icon = AldebexIcons.call,
                style = BigButtonStyle.DANGER,
                height = 96.dp,
                modifier = Modifier.fillMaxWidth(),
                onClick = remember(controller) { { controller.hangUpOnOpen() } },
            )
        }
    }
}

/**
 * The round push-to-talk button: pressing opens the microphone, releasing
 * (or cancelling the gesture) closes it. Fill and border colours change
 * while talking.
 */
@Composable
private fun HoldToTalk(
    talking: Boolean,
    enabled: Boolean,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    val c = AldebexTheme.colors
    // The same label serves as visible text, state description and content description, so screen
    // readers hear exactly what is drawn.
    val label = stringResource(if (talking) R.string.talk_you_speaking else R.string.talk_hold_button)
    // Rebind the live callbacks without restarting the pointer-input
    // coroutine, which would drop an in-progress press.
    val en = androidx.compose.runtime.rememberUpdatedState(enabled)
    val onPressNow = androidx.compose.runtime.rememberUpdatedState(onPress)
    val onReleaseNow = androidx.compose.runtime.rememberUpdatedState(onRelease)

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(168.dp)
            .clip(CircleShape)
            .background(if (talking) c.danger else c.accent)
            .border(6.dp, if (talking) c.onDanger else c.border, CircleShape)
            .semantics {
                role = Role.Button
                stateDescription = label
                contentDescription = label
            }
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        if (!en.value) return@detectTapGestures
                        onPressNow.value()
                        try {
                            // `tryAwaitRelease` also resolves when the gesture
                            // is cancelled, so holding and then scrolling away
                            // cannot leave the microphone open.
                            tryAwaitRelease()
                        } finally {
                            // Because it sits in finally, release also runs if the pointer
                            // coroutine is cancelled, so every pressTalk is followed by exactly
                            // one releaseTalk.
                            onReleaseNow.value()
                        }
                    },
                )
            },
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The icon has no description of its own; the Box's semantics already carry the label.
            Icon(
                AldebexIcons.mic,
                null,
                modifier = Modifier.size(64.dp),
                tint = if (talking) c.onDanger else c.onAccent,
            )
            Text(
                label,
                style = AldebexTheme.type.body,
                color = if (talking) c.onDanger else c.onAccent,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}
