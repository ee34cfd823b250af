/*
 * Serializable payload holding one string id, for kotlinx.serialization encoding and decoding.
 */
package app.aldebex.senior.data

import kotlinx.serialization.Serializable

@Serializable data class IdPayload(val id: String)
