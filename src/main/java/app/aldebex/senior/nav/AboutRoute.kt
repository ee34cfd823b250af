/*
 * A serializable singleton with no fields, so each encoding carries no data.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute
