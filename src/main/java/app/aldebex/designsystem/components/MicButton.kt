package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/** What the microphone is doing. */
enum class MicState { IDLE, LISTENING, THINKING }

/**
 * The push-to-talk button. Idle it shows [idleLabel] on the accent fill; listening it turns the
 * danger colour and a halo around the microphone grows with the input [level] (0 to 1); thinking
 * it waits on the quiet fill. Unlike other controls it does not speak its label when tapped,
 * because the microphone opens right after the tap and would hear it.
 */
@Composable
fun MicButton(
    state: MicState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    level: Float = 0f,
    idleLabel: String = "حرف بزنید",
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val haptic = LocalHapticFeedback.current
    val (bg, fg) = when (state) {
        MicState.IDLE -> c.accent to c.onAccent
        MicState.LISTENING -> c.danger to c.onDanger
        MicState.THINKING -> c.surfaceVariant to c.text
    }
    val label = when (state) {
        MicState.IDLE -> idleLabel
        MicState.LISTENING -> "گوش می‌دهم…"
        MicState.THINKING -> "صبر کنید…"
    }
    var pill = modifier
        .fillMaxWidth()
        .heightIn(min = maxOf(t.minTarget, 72.dp))
        .clip(CircleShape)
        .background(bg)
    if (c.isHighContrast) pill = pill.border(c.borderWidth, c.border, CircleShape)
    pill = pill
        .clickable(onClickLabel = label, role = Role.Button) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        }
        .semantics(mergeDescendants = true) {
            contentDescription = label
            // State changes (listening, thinking) are announced without a new tap.
            liveRegion = LiveRegionMode.Polite
        }
        .padding(horizontal = 24.dp, vertical = 12.dp)

    Row(pill, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        val halo = fg.copy(alpha = 0.3f)
        val heard = if (state == MicState.LISTENING) level.coerceIn(0f, 1f) else 0f
        Box(
            Modifier
                .size(48.dp)
                .drawBehind {
                    // The halo's radius runs from the icon's edge to 40% beyond it at full level.
                    drawCircle(halo, radius = size.minDimension / 2f * (1f + 0.4f * heard))
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(AldebexIcons.mic, null, Modifier.size(34.dp), tint = fg)
        }
        Text(label, color = fg, style = t.type.title, modifier = Modifier.padding(start = 12.dp))
    }
}
