/*
 * A serializable data object with no properties, so every reference equals every other.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object ActivityRoute
