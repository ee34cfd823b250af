@file:OptIn(ExperimentalLayoutApi::class)

package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * One option that is on or off: filled with the accent and ticked when [selected], outlined
 * otherwise. Screen readers hear the label and whether it is selected.
 */
@Composable
fun ChoiceButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(16.dp)
    val (bg, fg) = if (selected) c.accent to c.onAccent else c.surface to c.text
    val box = modifier
        .heightIn(min = t.minTarget)
        .clip(shape)
        .background(bg)
        .border(if (selected) c.borderWidth * 2 else c.borderWidth, if (selected) c.accent else c.border, shape)
        .aldebexClickable(label, onClick = onClick)
        .semantics(mergeDescendants = true) {
            contentDescription = label
            this.selected = selected
        }
        .padding(horizontal = 14.dp, vertical = 8.dp)
    // A flow, so a label with no room beside the tick goes under it whole instead of breaking
    // mid-word.
    FlowRow(box, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically)) {
        if (selected) {
            Icon(AldebexIcons.check, null, Modifier.size(24.dp).align(Alignment.CenterVertically), tint = fg)
        }
        Text(label, Modifier.align(Alignment.CenterVertically), color = fg, style = t.type.body, textAlign = TextAlign.Center)
    }
}

/**
 * A set of [ChoiceButton]s, one per (value, label) pair of [choices], side by side in equal widths
 * or, when [vertical] or when a label would break inside a word in its share, stacked at full
 * width. The one whose value equals [selected] is shown selected (none when [selected] matches no
 * value); a tap hands its value to [onSelect].
 */
@Composable
fun <T> ChoiceRow(
    choices: List<Pair<T, String>>,
    selected: T?,
    vertical: Boolean = false,
    onSelect: (T) -> Unit,
) {
    if (vertical) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for ((value, label) in choices) {
                ChoiceButton(label, value == selected, { onSelect(value) }, Modifier.fillMaxWidth())
            }
        }
    } else {
        Layout({
            for ((value, label) in choices) {
                ChoiceButton(label, value == selected, { onSelect(value) })
            }
        }, Modifier.fillMaxWidth()) { buttons, box ->
            val gap = 10.dp.roundToPx()
            val share = (box.maxWidth - gap * (buttons.size - 1)) / buttons.size
            // A button's least width is its longest word's: below that the word breaks.
            val side = buttons.all { it.minIntrinsicWidth(box.maxHeight) <= share }
            val placed = buttons.map { it.measure(Constraints.fixedWidth(if (side) share else box.maxWidth)) }
            val height = if (side) placed.maxOf { it.height } else placed.sumOf { it.height + gap } - gap
            layout(box.maxWidth, height) {
                var at = 0
                for (p in placed) {
                    if (side) p.placeRelative(at, 0) else p.placeRelative(0, at)
                    at += (if (side) p.width else p.height) + gap
                }
            }
        }
    }
}
