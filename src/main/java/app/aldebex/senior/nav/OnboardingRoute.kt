/*
 * Declares a serializable singleton carrying no data, so any two references compare equal.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object OnboardingRoute
