/*
 * A serializable data object with no fields; its string form is just its name.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object CircleRoute
