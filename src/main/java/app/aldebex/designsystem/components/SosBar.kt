package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/** The label of the SOS bar; the home page's countdown names it too. */
internal const val SOS_LABEL = "کمک فوری"

/**
 * The big red help bar across the bottom of a screen: full width, at least 80 dp tall, the
 * warning sign and the label on the danger fill. A tap speaks the label, vibrates and calls
 * [onSos].
 */
@Composable
fun SosBar(onSos: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(20.dp)
    var bar = Modifier
        .fillMaxWidth()
        .heightIn(min = maxOf(t.minTarget, 80.dp))
        .clip(shape)
        .background(c.danger)
    if (c.isHighContrast) bar = bar.border(c.borderWidth, c.border, shape)
    bar = bar
        .aldebexClickable(SOS_LABEL, haptics = true, onClick = onSos)
        .semantics(mergeDescendants = true) { contentDescription = SOS_LABEL }
        .padding(horizontal = 20.dp, vertical = 12.dp)
    Row(bar, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Icon(AldebexIcons.sos, null, Modifier.size(36.dp), tint = c.onDanger)
        Spacer(Modifier.width(12.dp))
        Text(SOS_LABEL, color = c.onDanger, style = t.type.headline)
    }
}
