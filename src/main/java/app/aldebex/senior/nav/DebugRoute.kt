/*
 * A serializable singleton with no properties, so it carries no arguments when encoded.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object DebugRoute
