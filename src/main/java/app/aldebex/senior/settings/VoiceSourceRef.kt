/*
 * Function object that hands each String unchanged to the view model's voice source handler.
 */
package app.aldebex.senior.settings

internal class VoiceSourceRef(private val viewModel: SettingsViewModel): Function1<String, Unit> {
  override operator fun invoke(p0: String) {
    viewModel.voiceSource(p0)
  }
}
