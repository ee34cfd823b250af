/*
 * Holds one shared composable lambda that shows a chip with the localized accessibility "selected"
 * label in the OK tone.
 */
package app.aldebex.senior.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.senior.R
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone

object ComposableSingletonsMessageScreen {
    val lambda624886345: @Composable () -> Unit =
        @Composable { StateChip(stringResource(R.string.a11y_selected), Tone.OK) }
}
