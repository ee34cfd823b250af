/*
 * Adapts the view model's layout setter into a one-argument function object that forwards each
 * value unchanged.
 */
package app.aldebex.senior.settings

import app.aldebex.model.Layout

internal class LayoutRef(private val viewModel: SettingsViewModel): Function1<Layout, Unit> {
  override operator fun invoke(p0: Layout) {
    viewModel.layout(p0)
  }
}
