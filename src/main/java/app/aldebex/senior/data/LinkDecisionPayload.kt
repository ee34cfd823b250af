/*
 * Serializable pairing of a link id with the decision request for it.
 */
package app.aldebex.senior.data

import app.aldebex.model.LinkDecisionRequest
import kotlinx.serialization.Serializable

@Serializable
data class LinkDecisionPayload(val linkId: String, val request: LinkDecisionRequest)
