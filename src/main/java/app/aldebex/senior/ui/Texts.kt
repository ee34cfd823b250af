package app.aldebex.senior.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A paragraph in the body style across the full width. [secondary] mutes the colour, [center]
 * centres the lines, [large] sets it in the title size for an introduction.
 */
@Composable
fun BodyText(
    text: String,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    center: Boolean = false,
    large: Boolean = false,
) {
    val t = AldebexTheme.tokens
    Text(
        text,
        modifier = modifier.fillMaxWidth(),
        color = if (secondary) t.colors.textSecondary else t.colors.text,
        style = if (large) t.type.title else t.type.body,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

/** The heading of a part of a screen; screen readers can jump between headings. */
@Composable
fun SectionTitle(text: String) {
    val t = AldebexTheme.tokens
    Text(
        text,
        color = t.colors.text,
        style = t.type.title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .semantics { heading() },
    )
}
