package app.aldebex.model

import kotlinx.serialization.Serializable

/** Registers this install as a senior; [installationId] makes a repeated registration the same one. */
@Serializable
data class SeniorRegistrationRequest(
    val installationId: String,
    val displayName: String,
    val preferredName: String,
    val addressForm: AddressForm,
    val appVersion: String,
    val deviceModel: String? = null,
    val osVersion: String? = null,
)

/** The senior record the server holds for a device. */
@Serializable
data class SeniorProfile(
    val id: String,
    val displayName: String,
    val addressAs: String = "",
    val addressForm: AddressForm? = null,
    val accent: String? = null,
    val waveSeed: Int? = null,
)

@Serializable
data class SeniorRegistrationResponse(
    val senior: SeniorProfile,
    val tokens: AuthTokens,
)

/** How the senior is named and shown to the family, taken from settings and the blueprint. */
@Serializable
data class UpdateSeniorProfileRequest(
    val displayName: String,
    val addressAs: String,
    val addressForm: AddressForm,
    val accent: String?,
    val waveSeed: Int?,
)

/** One senior a family member is linked to. */
@Serializable
data class SeniorSummary(
    val id: String,
    val displayName: String,
    val link: Link,
)
