/*
 * Serializable decision for one proposal: its id, the chosen status and an optional reason.
 */
package app.aldebex.senior.data

import app.aldebex.model.ProposalStatus
import kotlinx.serialization.Serializable

@Serializable
data class ProposalDecisionPayload(
    val proposalId: String,
    val status: ProposalStatus,
    val reason: String? = null,
)
