/*
 * Argument-free serializable route; being a data object, every reference equals the same
 * singleton.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data object HomeRoute
