/*
 * A serializable singleton carrying no data; equality and hashing come from data object.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object CallsRoute
