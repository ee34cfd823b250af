package app.aldebex.model

import kotlinx.serialization.Serializable

/** A family member packs contacts, medications and reminders for the senior's phone. */
@Serializable
data class SetupPackRequest(
    val relationLabel: String,
    val contents: SetupPackContents,
    val requestedGrants: List<Grant> = emptyList(),
)

/** The pack is stored under [code] until [expiresAt]. */
@Serializable
data class SetupPackCreated(
    val code: String,
    val expiresAt: Long,
)

/** One of a family member's packs; [claimedAt] is null while unclaimed. */
@Serializable
data class SetupPackSummary(
    val code: String,
    val createdAt: Long,
    val expiresAt: Long,
    val claimedAt: Long? = null,
)

/** What the senior sees before claiming a pack: who made it and what it brings. */
@Serializable
data class SetupPackPreview(
    val code: String,
    val createdByName: String,
    val relationLabel: String,
    val contents: SetupPackContents,
    val requestedGrants: List<Grant> = emptyList(),
)

/** The senior claims a pack, accepting the maker's link with [grants] when [acceptLink]. */
@Serializable
data class SetupPackClaimRequest(
    val acceptLink: Boolean,
    val grants: List<Grant> = emptyList(),
)

/** The claimed contents, and the link when it was accepted. */
@Serializable
data class SetupPackClaimResponse(
    val contents: SetupPackContents,
    val link: Link? = null,
)
