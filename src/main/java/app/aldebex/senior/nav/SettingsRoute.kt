/*
 * Serializable navigation destination for settings, taking no arguments and having a single
 * instance.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
