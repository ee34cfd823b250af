/*
 * Draws circular icon-only buttons, and a stepper that puts one at each end of a full-width row
 * with the value between them. RoundIconButton makes the whole circle a single clickable named by
 * its content description. Stepper just forwards each tap to onMinus or onPlus, so any limits on
 * the value are the caller's to enforce.
 */
package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.theme.AldebexTheme

/** A round button with only an [icon], at least the theme's touch target; [contentDescription] names it. */
@Composable
fun RoundIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // The size is the larger of the theme's touch target and 56 dp: a 48 dp target gives a 56 dp
    // circle, a 64 dp target a 64 dp one.
    Box(
        Modifier
            .size(maxOf(t.minTarget, 56.dp))
            .clip(CircleShape)
            .background(c.surfaceVariant)
            .border(c.borderWidth, c.border, CircleShape)
            .aldebexClickable(contentDescription, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The icon gets no description of its own because the Box's semantics already name the
        // button, so a screen reader says the name once.
        Icon(icon, null, Modifier.size(30.dp), tint = c.text)
    }
}

/**
 * A value with a minus button before it and a plus button after it. [label] is the value as
 * shown and announced when it changes; [minusLabel] and [plusLabel] name the buttons.
 */
@Composable
fun Stepper(
    label: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    minusLabel: String,
    plusLabel: String,
) {
    val t = AldebexTheme.tokens
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundIconButton(SeniorIcons.minus, minusLabel, onMinus)
        // The weight gives the value all the width the two buttons leave, keeping them at the
        // row's ends, and the polite live region announces each new value after a tap without
        // interrupting speech already playing.
        Text(
            label,
            color = t.colors.text,
            style = t.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .weight(1f)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
        RoundIconButton(SeniorIcons.plus, plusLabel, onPlus)
    }
}
