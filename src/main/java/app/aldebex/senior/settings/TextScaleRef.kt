/*
 * Function object that passes each Float straight to the view model's text scale.
 */
package app.aldebex.senior.settings

internal class TextScaleRef(private val viewModel: SettingsViewModel): Function1<Float, Unit> {
  override operator fun invoke(p0: Float) {
    viewModel.textScale(p0)
  }
}
