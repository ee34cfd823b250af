package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.theme.AldebexTheme

/** The fill of a [BigButton] (and of `senior.ui.QuickButton`). */
enum class BigButtonStyle { PRIMARY, SECONDARY, SUCCESS, DANGER }

/**
 * The main button: at least the theme's touch target and 64 dp tall, the label in the title
 * style with an optional leading [icon]. A tap speaks the label (see [aldebexClickable]). The
 * button reads as one accessibility node named by [text]; a disabled one stays visible, faded,
 * and is reported as disabled.
 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BigButtonStyle = BigButtonStyle.PRIMARY,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val (bg, fg) = when (style) {
        BigButtonStyle.PRIMARY -> c.accent to c.onAccent
        BigButtonStyle.SECONDARY -> c.surface to c.text
        BigButtonStyle.SUCCESS -> c.success to c.onSuccess
        BigButtonStyle.DANGER -> c.danger to c.onDanger
    }
    val shape = RoundedCornerShape(20.dp)
    // The minimum height comes before clip and background so the fill covers it; padding comes
    // last so it stays inside the touch area.
    var box = modifier
        .heightIn(min = maxOf(t.minTarget, 64.dp))
        .alpha(if (enabled) 1f else 0.45f)
        .clip(shape)
        .background(bg)
    // An outline on the secondary fill, which is the surface colour, and on every button in the
    // contrast theme.
    if (style == BigButtonStyle.SECONDARY || c.isHighContrast) {
        box = box.border(c.borderWidth, c.border, shape)
    }
    if (enabled) box = box.aldebexClickable(text, haptics = true, onClick = onClick)
    box = box
        .semantics(mergeDescendants = true) {
            contentDescription = text
            role = Role.Button
            if (!enabled) disabled()
        }
        .padding(horizontal = 20.dp, vertical = 14.dp)

    Row(box, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // No description: the merged node already reads the text.
            Icon(icon, null, Modifier.size(30.dp), tint = fg)
            Spacer(Modifier.width(12.dp))
        }
        WholeWordsText(text, t.type.title, fg, textAlign = TextAlign.Center)
    }
}
