/*
 * Wraps the view model's SOS SMS location toggle as a function object that takes a Boolean.
 */
package app.aldebex.senior.settings

internal class SosSmsLocationRef(private val viewModel: SettingsViewModel): Function1<Boolean, Unit> {
  override operator fun invoke(p0: Boolean) {
    viewModel.sosSmsLocation(p0)
  }
}
