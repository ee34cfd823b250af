/*
 * Function object that passes each Float rate unchanged to the view model's voice rate.
 */
package app.aldebex.senior.settings

internal class VoiceRateRef(private val viewModel: SettingsViewModel): Function1<Float, Unit> {
  override operator fun invoke(p0: Float) {
    viewModel.voiceRate(p0)
  }
}
