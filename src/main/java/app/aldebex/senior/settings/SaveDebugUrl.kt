/*
 * Stores the trimmed debug URL in settings and in the live override, then marks it saved.
 */
package app.aldebex.senior.settings

import androidx.compose.runtime.MutableState

internal suspend fun saveDebugUrl(c: app.aldebex.senior.AppContainer, url: MutableState<String>, saved: MutableState<Boolean>) {
  c.settings.update { s ->
    s.copy(debugBaseUrl = url.value.trim().ifBlank { null })
  }

  // Blank text becomes null in both places.
  c.baseUrl.setOverride(url.value.trim().ifBlank { null })
  saved.value = true
}
