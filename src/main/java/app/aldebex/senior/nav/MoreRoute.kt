/*
 * Declares a serializable singleton with no fields, so every use refers to one instance.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object MoreRoute
