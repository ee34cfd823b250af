/*
 * Declares a serializable value with one flag, which is false when constructed without an
 * argument.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class PermissionsRoute(val fromOnboarding: Boolean = false)
