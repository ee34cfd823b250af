/*
 * Serializable pairing of a link id with the grants list for it.
 */
package app.aldebex.senior.data

import app.aldebex.model.Grant
import kotlinx.serialization.Serializable

@Serializable
data class LinkGrantsPayload(val linkId: String, val grants: List<Grant>)
