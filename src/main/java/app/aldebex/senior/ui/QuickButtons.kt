package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * Компактная пилюлеобразная кнопка. Цвета фона и текста берутся из токенов
 * темы по варианту [style] (PRIMARY/SECONDARY/SUCCESS/DANGER). Иконка —
 * опциональный ведущий символ [icon]. Высота не меньше минимальной зоны
 * касания темы и не меньше [height].
 */
@Composable
fun QuickButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BigButtonStyle = BigButtonStyle.SECONDARY,
    icon: ImageVector? = null,
    height: Dp = 0.dp,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // The when has no else, so a new BigButtonStyle value needs its own branch here.
    val (bg, fg) = when (style) {
        BigButtonStyle.PRIMARY -> c.accent to c.onAccent
        BigButtonStyle.SECONDARY -> c.surface to c.text
        BigButtonStyle.SUCCESS -> c.success to c.onSuccess
        BigButtonStyle.DANGER -> c.danger to c.onDanger
    }
    // Order matters: the minimum height comes before clip and background so the fill covers it,
    // and padding comes last so it stays inside the clickable area. With the default height of
    // 0dp, the theme's minTarget wins; a larger height such as 64dp overrides it.
    var pill = modifier
        .heightIn(min = maxOf(t.minTarget, height))
        .clip(CircleShape)
        .background(bg)
    // Контурная рамка — у вторичной кнопки и в режиме высокого контраста.
    if (style == BigButtonStyle.SECONDARY || c.isHighContrast) {
        pill = pill.border(c.borderWidth, c.border, CircleShape)
    }
    // Click handling comes after the clip, so the touch area follows the pill outline. Merged
    // semantics with the text as contentDescription make the button read as a single node.
    pill = pill
        .aldebexClickable(label = text, haptics = true, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = text }
        .padding(horizontal = 24.dp, vertical = 10.dp)

    Row(pill, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // The icon has no description because the merged node already reads the text.
            Icon(icon, null, Modifier.size(26.dp), tint = fg)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = fg, style = t.type.title, textAlign = TextAlign.Center)
    }
}

/**
 * Нижняя «шторка» с окном отмены действия + опциональное «сделать сразу».
 * Крупная типографика и кнопки. [avatar] — опциональный контент над
 * заголовком. [cancelLabel] — подпись кнопки отмены.
 */
@Composable
fun CancelWindowSheet(
    title: String,
    cancelLabel: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    avatar: (@Composable () -> Unit)? = null,
    nowLabel: String? = null,
    onNow: (() -> Unit)? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(
        topStart = 28.dp, topEnd = 28.dp, bottomStart = 20.dp, bottomEnd = 20.dp,
    )
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(c.borderWidth, c.border, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Optional content sits above the title and uses the same 12dp spacing.
        avatar?.invoke()
        Text(
            title,
            color = c.text,
            style = t.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics {
                heading()
                // A polite live region announces title changes without interrupting current
                // speech.
                liveRegion = LiveRegionMode.Polite
            },
        )
        QuickButton(
            text = cancelLabel,
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            icon = AldebexIcons.close,
        )
        // The "now" button appears only when both the label and the callback are given; if only
        // one is set, nothing is shown.
        if (nowLabel != null && onNow != null) {
            BigButton(
                nowLabel,
                onClick = onNow,
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SUCCESS,
                icon = AldebexIcons.check,
            )
        }
    }
}
