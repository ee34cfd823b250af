/*
 * Declares a serializable value carrying one command id string, with equality and hashing based on
 * it.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class PhotoCaptureRoute(val commandId: String)
