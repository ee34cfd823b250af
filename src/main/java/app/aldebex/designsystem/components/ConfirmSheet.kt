package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/** What a [ConfirmSheet] asks. */
enum class ConfirmSheetKind {
    /** A plain question: yes goes ahead, no drops the action. */
    YES_NO,

    /** The action runs by itself unless cancelled, so cancelling leads and "now" follows. */
    CANCEL_WINDOW,
}

/**
 * A bottom sheet that asks before an action: the optional [avatar] of the person it concerns,
 * the [stepLabel] of a multi-step confirm (for example "۱ / ۲"), the [question], a quoted
 * [description] and two full-width buttons. [noLabel] replaces the default label of the
 * cancelling button ("نه", or "لغو" for [ConfirmSheetKind.CANCEL_WINDOW]).
 */
@Composable
fun ConfirmSheet(
    question: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    description: String? = null,
    stepLabel: String? = null,
    noLabel: String? = null,
    kind: ConfirmSheetKind = ConfirmSheetKind.YES_NO,
    avatar: (@Composable () -> Unit)? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 20.dp, bottomEnd = 20.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(c.borderWidth, c.border, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        avatar?.invoke()
        if (stepLabel != null) {
            Text(stepLabel, color = c.textSecondary, style = t.type.caption)
        }
        Text(
            question,
            color = c.text,
            style = t.type.headline,
            textAlign = TextAlign.Center,
            // A polite live region reads a new question (or the second step) without cutting
            // off current speech.
            modifier = Modifier.semantics {
                heading()
                liveRegion = LiveRegionMode.Polite
            },
        )
        if (description != null) {
            Text(description, color = c.textSecondary, style = t.type.body, textAlign = TextAlign.Center)
        }
        when (kind) {
            ConfirmSheetKind.YES_NO -> {
                BigButton(
                    "بله",
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SUCCESS,
                    icon = AldebexIcons.check,
                )
                BigButton(
                    noLabel ?: "نه",
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.close,
                )
            }
            ConfirmSheetKind.CANCEL_WINDOW -> {
                BigButton(
                    noLabel ?: "لغو",
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.PRIMARY,
                    icon = AldebexIcons.close,
                )
                BigButton(
                    "همین حالا",
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.check,
                )
            }
        }
    }
}
