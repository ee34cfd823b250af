/*
 * Keeps column content as a property of a singleton object, so every caller shares one lambda
 * instance.
 */
package app.aldebex.senior.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.senior.R
import app.aldebex.senior.ui.BodyText

internal object ComposableSingletons {
  /**
   * Shows the three exit-step strings, in order, as body text.
   */
  val `lambda-1` : @Composable ColumnScope.() -> Unit = {
      BodyText(stringResource(R.string.exit_step1))
        BodyText(stringResource(R.string.exit_step2))
        BodyText(stringResource(R.string.exit_step3))
  }
}
