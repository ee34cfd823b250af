/*
 * A serializable value class whose optional id defaults to null when it is omitted.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class ContactEditRoute(val id: String? = null)
