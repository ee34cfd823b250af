/*
 * Renders the reply area under a family message as one composable whose content is chosen entirely
 * from the ReplyViewModel's ui state. A when checks, in order, a finished send, a live recording
 * count, a busy flag, a recorded take and finally the idle choice. Each button calls the view
 * model directly (start, stop, playback toggle, send, discard, seen), and the resulting state
 * change selects the branch on the next recomposition. Before recording, microphone access is
 * checked through hasMicrophone, with a system permission prompt as the fallback, and leaving the
 * composition always calls stopRecording.
 */
package app.aldebex.senior.family

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.FamilyMessage
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.GoHomeButton
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.rememberPermissionRequest

/**
 * سکشنِ پاسخ به پیامِ خانواده: پاسخِ صوتی تا ۶۰ ثانیه با شمارندهٔ زنده،
 * شنیدنِ نمونه پیش از ارسال، و ارسالِ «دیدم».
 */
@Composable
fun ReplySection(message: FamilyMessage) {
    val container = LocalContainer.current
    // The key includes the message id, so each message gets its own ReplyViewModel in the owner's
    // store, and the factory builds it from the shared container plus that id; opening another
    // message does not reuse this one's recording state.
    val vm: ReplyViewModel = viewModel(
        key = "reply-${message.id}",
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                ReplyViewModel(container, message.id)
            }
        },
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so in the
    // background ui keeps the last value emitted before that.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val tk = AldebexTheme.tokens

    // پس از پرومپتِ سیستم، اگر اجازه داده شد، ضبط خودش شروع می‌شود.
    val askMic = rememberPermissionRequest { anyGranted -> if (anyGranted) vm.startRecording() }

    // ضبطِ نیمه‌کاره باید پیش از ترکِ صفحه بسته شود که میکروفون روشن نماند.
    DisposableEffect(Unit) { onDispose { vm.stopRecording() } }

    SectionTitle(text = stringResource(R.string.reply_title, message.fromName))

    // An error appears as a warning banner above whichever branch below is active, not instead of
    // it, so it stays visible alongside the normal controls while ui.error is non-null.
    ui.error?.let { err ->
        InfoBanner(text = stringResource(err), tone = app.aldebex.senior.ui.Tone.WARN)
    }

    // Null means no recording is running; a non-null value is the seconds count shown against the
    // limit.
    val recording = ui.recordingSeconds
    // Branch order matters: a sent result hides everything else, a running recording wins over
    // busy, and busy wins over an existing take. For example, a sent SEEN together with a leftover
    // takePath still shows only the confirmation.
    when {
        // ارسال تمام شد.
        ui.sent != null -> {
            // SEEN selects the seen text, and any other non-null Sent value selects the voice-sent
            // text; both are filled with the sender's name.
            InfoBanner(
                text = stringResource(
                    if (ui.sent == ReplyUi.Sent.SEEN) R.string.reply_sent_seen
                    else R.string.reply_sent_voice,
                    message.fromName,
                ),
                tone = app.aldebex.senior.ui.Tone.OK,
            )
            // After sending, the only action left is going home.
            GoHomeButton()
        }

        // ضبطِ زنده: شمارندهٔ پرکنتراست + دکمهٔ توقفِ بزرگ.
        recording != null -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(tk.colors.danger)
                    .padding(16.dp)
                    .semantics {
                        // گویندهٔ صفحه تغییرِ شمارنده را اعلام می‌کند.
                        liveRegion = LiveRegionMode.Polite
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A small solid dot in the on-danger colour marks the recording beside the
                // counter.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(tk.colors.onDanger),
                )
                // Both the count and the limit pass through PersianDigits.toPersian, and the limit
                // 60 is a literal here rather than a value read from ui. For example, 7 seconds
                // renders as Persian 7 of Persian 60.
                Text(
                    text = stringResource(
                        R.string.reply_recording,
                        PersianDigits.toPersian(recording),
                        PersianDigits.toPersian(60),
                    ),
                    style = tk.type.title,
                    color = tk.colors.onDanger,
                )
            }
            // While busy is set during a recording, a banner replaces the stop button, so stop
            // cannot be pressed again from here.
            if (ui.busy) {
                InfoBanner(text = stringResource(R.string.reply_finishing), tone = Tone.INFO)
            } else {
                BigButton(
                    text = stringResource(R.string.reply_stop),
                    onClick = vm::stopRecording,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp),
                    icon = AldebexIcons.check,
                )
            }
        }

        // Busy with no recording count and no sent result shows only a starting banner and no
        // buttons.
        ui.busy -> {
            InfoBanner(text = stringResource(R.string.reply_starting), tone = Tone.INFO)
        }

        // پیش‌نمایشِ نمونه: شنیدن، ارسال، یا ضبطِ دوباره.
        ui.takePath != null -> {
            // The duration is rounded to the nearest second by integer division, with a floor of
            // one. For example, takeMs 1499 gives 1999/1000 = 1, 1500 gives 2, and 200 gives 0,
            // which is raised to 1.
            InfoBanner(
                text = stringResource(
                    R.string.reply_listen_first,
                    PersianDigits.toPersian(((ui.takeMs + 500) / 1000).toInt().coerceAtLeast(1)),
                ),
                tone = Tone.INFO,
            )
            // The label and icon follow ui.playing, so the same button both starts and pauses the
            // preview.
            BigButton(
                text = stringResource(
                    if (ui.playing) R.string.message_pause else R.string.reply_listen,
                ),
                onClick = vm::togglePlayback,
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = if (ui.playing) SeniorIcons.pause else SeniorIcons.play,
            )
            // Sending uses the current take and shows the sender's name on the button.
            BigButton(
                text = stringResource(R.string.reply_send, message.fromName),
                onClick = { vm.sendVoice() },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SUCCESS,
                icon = AldebexIcons.check,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Record-again discards first and then starts only if hasMicrophone is true. If it
                // is false, only the discard happens, and this button raises no permission prompt.
                BigButton(
                    text = stringResource(R.string.reply_again),
                    onClick = {
                        vm.discardTake()
                        if (vm.hasMicrophone()) vm.startRecording()
                    },
                    modifier = Modifier.weight(1f),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.mic,
                )
                // This button only discards the take and starts nothing.
                BigButton(
                    text = stringResource(R.string.photo_dont_send),
                    onClick = vm::discardTake,
                    modifier = Modifier.weight(1f),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.close,
                )
            }
        }

        // حالتِ آغاز: «دیدم» یا پاسخِ صوتی.
        else -> {
            // The seen acknowledgement needs no recording or microphone permission.
            BigButton(
                text = stringResource(R.string.reply_seen),
                onClick = { vm.seen() },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SUCCESS,
                icon = AldebexIcons.check,
            )
            // If the permission is already held, recording starts at once. Otherwise askMic
            // requests RECORD_AUDIO, and its callback starts recording only when a permission is
            // granted.
            BigButton(
                text = stringResource(R.string.reply_voice),
                onClick = {
                    if (vm.hasMicrophone()) vm.startRecording() else askMic(listOf(Manifest.permission.RECORD_AUDIO))
                },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = AldebexIcons.mic,
            )
            Text(
                text = stringResource(R.string.reply_mic_promise),
                style = tk.type.caption,
                color = tk.colors.textSecondary,
            )
        }
    }
}
