/*
 * Declares a serializable field-free singleton whose data-object toString prints just its name.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object NameRoute
