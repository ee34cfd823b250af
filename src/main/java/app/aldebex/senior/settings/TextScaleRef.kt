package app.aldebex.senior.settings

/**
 * Passes a Float straight to the view model's textScale, for use as a (Float) -> Unit callback.
 */
private class TextScaleRef(private val viewModel: SettingsViewModel): Function1<Float, Unit> {
  override operator fun invoke(p0: Float) {
    viewModel.textScale(p0)
  }
}
