package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColorScheme
import app.aldebex.designsystem.theme.AldebexTheme

/** The theme colour that marks [tone]. */
internal fun toneColor(tone: Tone, c: AldebexColorScheme): Color = when (tone) {
    Tone.INFO -> c.accent
    Tone.OK -> c.success
    Tone.WARN -> c.attention
    Tone.DANGER -> c.danger
    Tone.NEUTRAL -> c.textSecondary
}

/**
 * A full-width message in the colour of its [tone], led by [icon] (or the tone's own sign). New
 * banners are announced politely. With [onAction] the banner is a button that speaks its text
 * and shows an arrow.
 */
@Composable
fun InfoBanner(
    text: String,
    modifier: Modifier = Modifier,
    tone: Tone,
    icon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val mark = toneColor(tone, c)
    val shape = RoundedCornerShape(16.dp)
    // Saffron is too light for a line on paper, so warnings draw their sign in ink.
    val ink = if (tone == Tone.WARN && !c.isHighContrast) c.text else mark
    var box = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(if (c.isHighContrast) c.surface else mark.copy(alpha = 0.14f).compositeOver(c.surface))
        .border(maxOf(c.borderWidth, 2.dp), mark, shape)
    if (onAction != null) box = box.aldebexClickable(text, onClick = onAction)
    box = box
        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
        .padding(horizontal = 14.dp, vertical = 12.dp)
    Row(box, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon ?: toneIcon(tone), null, Modifier.size(28.dp), tint = ink)
        Text(text, color = c.text, style = t.type.body, modifier = Modifier.weight(1f))
        // The forward arrow points left, the way onward in a right-to-left layout.
        if (onAction != null) Icon(SeniorIcons.forward, null, Modifier.size(24.dp), tint = ink)
    }
}

private fun toneIcon(tone: Tone): ImageVector = when (tone) {
    Tone.OK -> AldebexIcons.check
    Tone.WARN, Tone.DANGER -> AldebexIcons.sos
    Tone.INFO, Tone.NEUTRAL -> SeniorIcons.info
}

/** A small label in the colour of its [tone], such as "now" or "emergency". */
@Composable
fun StateChip(text: String, tone: Tone) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val mark = toneColor(tone, c)
    val shape = RoundedCornerShape(50)
    Text(
        text,
        color = c.text,
        style = t.type.caption,
        modifier = Modifier
            .clip(shape)
            .background(if (c.isHighContrast) c.surface else mark.copy(alpha = 0.18f).compositeOver(c.surface))
            .border(maxOf(c.borderWidth, 1.5.dp), mark, shape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/** What a list shows while it has nothing: a large muted [icon] above the [text]. */
@Composable
fun EmptyState(text: String, icon: ImageVector) {
    val t = AldebexTheme.tokens
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(64.dp), tint = t.colors.textSecondary)
        Text(text, color = t.colors.textSecondary, style = t.type.body, textAlign = TextAlign.Center)
    }
}
