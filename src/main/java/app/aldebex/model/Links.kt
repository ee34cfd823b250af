package app.aldebex.model

import kotlinx.serialization.Serializable

/** Where a link between a family member and the senior stands. */
@Serializable
enum class LinkStatus { PENDING, ACTIVE, REJECTED, REVOKED }

/** What happened to a link, as the activity feed tells it. */
@Serializable
enum class LinkChange { REQUESTED, APPROVED, REJECTED, REVOKED, LEFT, GRANTS_CHANGED }

/**
 * A family member's link to the senior. While [LinkStatus.PENDING] the member's wishes are in
 * [requestedGrants] and [note]; once approved, [grants] is what the senior allowed.
 */
@Serializable
data class Link(
    val id: String,
    val seniorId: String,
    val seniorName: String,
    val memberId: String,
    val memberName: String,
    val memberPhoneMasked: String? = null,
    val relationLabel: String,
    val status: LinkStatus,
    val grants: List<Grant> = emptyList(),
    val requestedGrants: List<Grant> = emptyList(),
    val note: String? = null,
    val requestedAt: Long,
    val updatedAt: Long,
    val decidedAt: Long? = null,
)

/** A short-lived code a family member enters (or scans as [qrPayload]) to ask for a link. */
@Serializable
data class LinkCode(
    val code: String,
    val expiresAt: Long,
    val qrPayload: String,
)

/** A family member claims a senior's link code. */
@Serializable
data class LinkClaimRequest(
    val code: String,
    val relationLabel: String,
    val note: String? = null,
    val requestedGrants: List<Grant> = emptyList(),
)

/** The senior's answer to a link request; [grants] only matter when [approve] is true. */
@Serializable
data class LinkDecisionRequest(
    val approve: Boolean,
    val grants: List<Grant> = emptyList(),
)

@Serializable
data class UpdateGrantsRequest(val grants: List<Grant>)
