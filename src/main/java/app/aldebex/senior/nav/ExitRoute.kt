/*
 * A serializable data object holding no state; every reference is the same instance.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object ExitRoute
