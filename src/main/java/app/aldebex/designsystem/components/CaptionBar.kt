package app.aldebex.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.theme.AldebexTheme

/**
 * The written form of what the app just said, for seniors who hear poorly: full width, title
 * size, on the quiet fill. A polite live region lets screen readers follow new lines.
 */
@Composable
fun CaptionBar(text: String) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(16.dp)
    Text(
        text,
        color = c.text,
        style = t.type.title,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surfaceVariant)
            .border(c.borderWidth, c.border, shape)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
