package app.aldebex.model

import kotlinx.serialization.Serializable

/** The bearer pair of a session; [refreshToken] buys a new pair at `/v1/auth/refresh`. */
@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)

@Serializable
data class RefreshRequest(val refreshToken: String)

/** Asks for a one-time code by SMS to [phone]. */
@Serializable
data class OtpRequest(val phone: String)

/** The code was sent; [otpId] names it in the verification. */
@Serializable
data class OtpRequested(
    val otpId: String,
    val expiresAt: Long,
)

@Serializable
data class OtpVerifyRequest(
    val otpId: String,
    val code: String,
)

@Serializable
data class PasswordRegisterRequest(
    val phone: String,
    val password: String,
    val displayName: String,
)

@Serializable
data class PasswordLoginRequest(
    val phone: String,
    val password: String,
)

@Serializable
data class PasswordChangeRequest(
    val currentPassword: String,
    val newPassword: String,
)

/** A family member's account. */
@Serializable
data class FamilyUser(
    val id: String,
    val phone: String,
    val displayName: String,
)

/** A family member signed in: the account and its session tokens. */
@Serializable
data class FamilyAuthResponse(
    val user: FamilyUser,
    val tokens: AuthTokens,
)

@Serializable
data class UpdateMeRequest(val displayName: String)
