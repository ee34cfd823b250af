/*
 * Argument-free serializable route, a singleton data object with no parameters to encode.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data object LinkCodeRoute
