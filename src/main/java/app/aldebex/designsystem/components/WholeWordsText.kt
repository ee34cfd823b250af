package app.aldebex.designsystem.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.isSpecified

/**
 * A label or title in [style] that keeps its words whole: where its widest word is wider than the
 * room, the size comes down in steps until that word fits on a line.
 */
@Composable
fun WholeWordsText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        var fit = style
        fun widest() = text.split(' ').maxOf { measurer.measure(it, fit, softWrap = false).size.width }
        while (fit.fontSize.value > 1f && widest() > constraints.maxWidth) {
            fit = fit.copy(fontSize = fit.fontSize * 0.95f, lineHeight = if (fit.lineHeight.isSpecified) fit.lineHeight * 0.95f else fit.lineHeight)
        }
        Text(text, color = color, style = fit, textAlign = textAlign)
    }
}
