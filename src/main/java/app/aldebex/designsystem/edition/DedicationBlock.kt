/*
 * Draws an edition's logo image above its dedication text in a centred column with 8 dp between
 * them; the caller supplies the logo size, text style and colour, so each screen can fit the block
 * to its own layout.
 */
package app.aldebex.designsystem.edition

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The edition's logo at [logoSize] above its dedication, centred, in [style] and [color]. The
 * logo is decoration; screen readers read the block as the dedication.
 */
@Composable
fun DedicationBlock(
    edition: Edition,
    modifier: Modifier,
    logoSize: Dp,
    style: TextStyle,
    color: Color,
) {
    // The empty merging block folds the image and text into one node, so a screen reader reaches
    // the whole dedication in a single stop.
    Column(
        modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // painterResource loads the drawable id held by the edition, and the fixed square size
        // keeps the logo's footprint the same whatever the artwork's own dimensions.
        Image(painterResource(edition.logo), contentDescription = null, modifier = Modifier.size(logoSize))
        Text(edition.dedication, style = style, color = color, textAlign = TextAlign.Center)
    }
}
