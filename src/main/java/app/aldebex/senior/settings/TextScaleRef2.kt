/*
 * Same forwarding to the view model's textScale as TextScaleRef, as a separate class.
 */
package app.aldebex.senior.settings

internal class TextScaleRef2(private val viewModel: SettingsViewModel): Function1<Float, Unit> {
  override operator fun invoke(p0: Float) {
    viewModel.textScale(p0)
  }
}
