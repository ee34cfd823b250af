/*
 * Builds one tall rounded card row from theme tokens. A modifier chain sizes, clips, fills and
 * borders the card, optionally makes the whole card clickable, then merges its children for screen
 * readers before adding inner padding. Inside, a leading slot wins over an icon. The title column
 * takes the width that is left, and trailing content comes last.
 */
package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.components.WholeWordsText
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A tall list row: [leading] content (or the [icon], in [tint], on a round fill), the [title]
 * with an optional [subtitle], and optional [trailing] content. With [onClick] the row is one
 * button that speaks its title; a null [onClick] makes a plain row. Controls inside [trailing]
 * stay separate buttons.
 */
@Composable
fun BigListItem(
    title: String,
    onClick: (() -> Unit)?,
    subtitle: String? = null,
    icon: ImageVector? = null,
    tint: Color = AldebexTheme.colors.accent,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(18.dp)
    // The height floor is the larger of the theme's minimum target and 72 dp, so a 48 dp target
    // still gives a 72 dp row. Clipping comes before the background so the fill follows the
    // rounded corners.
    var row = Modifier
        .fillMaxWidth()
        .heightIn(min = maxOf(t.minTarget, 72.dp))
        .clip(shape)
        .background(c.surface)
        .border(c.borderWidth, c.border, shape)
    // The click is added after the clip and before the padding, so the touch area is the whole
    // rounded card, padding included.
    if (onClick != null) row = row.aldebexClickable(title, onClick = onClick)
    // The padding comes last in the chain, so it sits inside the border and the touch area and
    // insets only the content.
    row = row
        .semantics(mergeDescendants = true) {}
        .padding(horizontal = 14.dp, vertical = 10.dp)
    Row(row, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The leading slot takes precedence over the icon. With neither, nothing is placed and the
        // title starts at the padded edge.
        when {
            leading != null -> leading()
            icon != null -> Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(if (c.isHighContrast) c.surfaceVariant else tint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description, because the merged row already speaks its title.
                Icon(icon, null, Modifier.size(30.dp), tint = tint)
            }
        }
        // The weight gives the text column all the width left after the leading and trailing
        // parts, so a long title wraps instead of pushing the trailing content off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            WholeWordsText(title, t.type.title, c.text)
            if (subtitle != null) Text(subtitle, color = c.textSecondary, style = t.type.caption)
        }
        trailing?.invoke()
    }
}
