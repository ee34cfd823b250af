package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProposalStatus {
    PENDING,
    AWAITING_SENIOR,
    APPLIED,
    REJECTED,
    FAILED,
    CANCELLED,
    ;

    /** A final proposal is decided or withdrawn and takes no further answer. */
    fun isFinal(): Boolean = this == APPLIED || this == REJECTED || this == FAILED || this == CANCELLED
}

/**
 * A family member's proposed config change; [createdBy] is the member's id and [baseVersion]
 * the config version it was made against.
 */
@Serializable
data class Proposal(
    val id: String,
    val seniorId: String,
    val createdBy: String,
    val createdByName: String,
    val baseVersion: Int,
    val changes: List<ConfigChange>,
    val note: String? = null,
    val requiresApproval: Boolean = false,
    val status: ProposalStatus = ProposalStatus.PENDING,
    val createdAt: Long,
)

/** The senior's outcome for a proposal; [reason] explains a failure. */
@Serializable
data class ProposalDecisionRequest(
    val status: ProposalStatus,
    val reason: String? = null,
)

/** A family member proposes [changes]. */
@Serializable
data class CreateProposalRequest(
    val changes: List<ConfigChange>,
    val baseVersion: Int,
    val note: String? = null,
    val requiresApproval: Boolean = false,
)
