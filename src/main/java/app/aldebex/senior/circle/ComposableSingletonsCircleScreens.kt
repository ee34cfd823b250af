/*
 * Holds one composable lambda drawing the request title as a warning-toned StateChip; being a
 * mutable @JvmField var, it is shared and replaceable.
 */
package app.aldebex.senior.circle

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.senior.R
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone

object ComposableSingletonsCircleScreens {
    /** リクエスト表示のチップ */
    @JvmField
    var requestTitleChip: @Composable ((() -> Unit)) = @Composable {
            StateChip(text = stringResource(R.string.circle_request_title), tone = Tone.WARN)
        }
}
