package app.aldebex.senior.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.CaptionBar
import app.aldebex.designsystem.components.MicButton
import app.aldebex.designsystem.components.MicState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/** How long a spoken line stays visible after it changes. */
const val CAPTION_HOLD_MS = 10_000L

/**
 * The persistent bottom voice bar: the newest spoken line (caption), a live
 * partial transcript while listening, and the push-to-talk button.
 * Renders nothing when the voice layer is disabled.
 */
@Composable
fun VoiceBar(vf: VoiceFirst, caption: StateFlow<String?>, modifier: Modifier = Modifier) {
    val ui by vf.ui.collectAsStateWithLifecycle()
    val line by caption.collectAsStateWithLifecycle()
    if (!ui.enabled) return
    val t = AldebexTheme.tokens

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(t.colors.background) // opaque behind the interactive bar
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Auto-clear: a spoken line stays for CAPTION_HOLD_MS after it changes,
        // then hides; it stays visible while listening or thinking. An open
        // question hides it, since the question sheet shows the prompt.
        var fresh by remember { mutableStateOf(true) }
        // Keyed on the caption text, so each new line cancels the running hold and restarts it.
        // The hold always counts from the latest change. A repeat of the same text does not
        // restart it.
        LaunchedEffect(line) {
            fresh = true
            delay(CAPTION_HOLD_MS)
            fresh = false
        }
        // Listening or thinking keeps the caption on screen even after the hold runs out. An open
        // question hides it in every state.
        val visibleCaption = if (ui.question == null && (fresh || ui.working || ui.listening)) line else null

        // A blank line shows no caption bar at all, the same as a hidden one.
        if (!visibleCaption.isNullOrBlank()) CaptionBar(visibleCaption)
        // Live display-only preview while an utterance is being transcribed.
        ui.transcript?.takeIf { ui.listening && ui.question == null && it.isNotBlank() }
            ?.let { PartialLine(it) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The height never drops below 72dp, even when the theme's minimum target is smaller.
            MicButton(
                state = when {
                    // Listening wins over thinking when both flags are set, so the mic shows the
                    // active capture state.
                    ui.listening -> MicState.LISTENING
                    ui.working -> MicState.THINKING
                    else -> MicState.IDLE
                },
                onClick = vf::onMicTap,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = maxOf(t.minTarget, 72.dp)),
                level = ui.level,
                idleLabel = "بگو",
            )
            // When no Persian voice data is installed, show an explicit muted
            // icon instead of a silent assistant.
            if (ui.noVoice) {
                // This icon replaces silence with a visible cue. Its content description lets
                // screen readers report the missing voice data as well.
                Icon(
                    Icons.AutoMirrored.Filled.VolumeOff,
                    contentDescription = ScreenGuide.noPersianVoice(),
                    modifier = Modifier.size(32.dp),
                    tint = t.colors.textSecondary,
                )
            }
        }
    }
}

/** A live, clearly-secondary echo of what is being heard — not the caption. */
@Composable
private fun PartialLine(text: String) {
    val t = AldebexTheme.tokens
    // The quote marks set the partial apart from the caption. The polite live region lets screen
    // readers announce updates without cutting off current speech.
    Text(
        text = "«$text»",
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = t.colors.textSecondary,
        style = t.type.body,
    )
}

/**
 * The question sheet: the prompt as a caption plus answer buttons for yes/no,
 * or one big button per choice. Rendered from the same [VoiceFirst.ui] the
 * bar reads; renders nothing without an open question or when voice is disabled.
 */
@Composable
fun VoiceQuestionSheet(vf: VoiceFirst, modifier: Modifier = Modifier) {
    val ui by vf.ui.collectAsStateWithLifecycle()
    // Either a missing question or disabled voice renders nothing. The sheet has no fallback
    // content.
    val q = ui.question ?: return
    if (!ui.enabled) return
    val t = AldebexTheme.tokens

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(t.colors.background) // opaque behind the interactive sheet
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CaptionBar(q.prompt)
        // The user's own words so far, shown while listening.
        ui.transcript?.takeIf { ui.listening && it.isNotBlank() }?.let { PartialLine(it) }
        if (q.yesNo) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BigButton(
                    text = "بله", onClick = { vf.onAnswerButton(Answer.Yes) },
                    modifier = Modifier.weight(1f), style = BigButtonStyle.SUCCESS,
                    icon = AldebexIcons.check,
                )
                BigButton(
                    text = "نه", onClick = { vf.onAnswerButton(Answer.No()) },
                    modifier = Modifier.weight(1f), style = BigButtonStyle.SECONDARY,
                )
            }
        } else {
            // The callback gets the index rather than the label, so two choices with the same text
            // stay distinct.
            q.choices.forEachIndexed { index, choice ->
                BigButton(
                    text = choice, onClick = { vf.onChoice(index) },
                    modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY,
                )
            }
        }
    }
}
