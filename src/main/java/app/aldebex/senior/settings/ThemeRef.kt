/*
 * Function object that passes each ThemeMode unchanged to the view model's theme handler.
 */
package app.aldebex.senior.settings

import app.aldebex.model.ThemeMode

internal class ThemeRef(private val viewModel: SettingsViewModel): Function1<ThemeMode, Unit> {
  override operator fun invoke(p0: ThemeMode) {
    viewModel.theme(p0)
  }
}
