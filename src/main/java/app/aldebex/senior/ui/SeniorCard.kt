/*
 * Builds a full-width rounded card: clip, background and border come first, a click handler is
 * added only when onClick is given, and then a padded column holds the optional title heading
 * above the caller's content.
 */
package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A full-width outlined card on the surface colour holding [content], with an optional [title]
 * heading. Given [onClick] the whole card is one button, read by [contentDescription] (or the
 * title).
 */
@Composable
fun SeniorCard(
    title: String? = null,
    onClick: (() -> Unit)? = null,
    contentDescription: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(20.dp)
    var card = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(c.surface)
        .border(c.borderWidth, c.border, shape)
    if (onClick != null) {
        // The spoken label falls back from contentDescription to the title, and to an empty string
        // when both are null.
        val label = contentDescription ?: title.orEmpty()
        // Merging descendants makes the card one focus stop that is read by this label, instead of
        // stepping through each child.
        card = card
            .aldebexClickable(label, onClick = onClick)
            .semantics(mergeDescendants = true) { this.contentDescription = label }
    }
    // The padding comes after the clickable, so the content sits 16 dp inside the outline while
    // taps anywhere on the card still count.
    Column(card.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (title != null) {
            // Marking the title as a heading lets screen readers jump to it.
            Text(title, color = c.text, style = t.type.title, modifier = Modifier.semantics { heading() })
        }
        content()
    }
}
