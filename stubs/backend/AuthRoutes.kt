// The backend stand-in (stubs/backend): sign-up and sign-in. Family accounts by password or by a
// one-time code sent "by SMS" (kept in the state, where a test reads it as the gateway would
// deliver it), the senior's registration, and access/refresh tokens with expiry.
package app.aldebex.stubs.backend

import app.aldebex.model.ActorKind
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.FamilyUser
import app.aldebex.model.OtpRequest
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.RefreshRequest
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorProfile
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

private const val OTP_TTL_MS = 5 * 60_000L

fun Route.authRoutes(backend: Backend) {
    post("/v1/auth/otp") {
        val request = call.body<OtpRequest>()
        if (request.phone.isBlank()) problem(400, "validation_failed", "Phone missing")
        call.reply(
            backend.locked {
                val otp = Otp(request.phone, backend.digits(6), backend.now() + OTP_TTL_MS)
                val otpId = backend.newId("otp")
                backend.otps[otpId] = otp
                backend.sendSms(otp.phone, otp.code)
                OtpRequested(otpId, otp.expiresAt)
            },
        )
    }

    // The code signs in the phone's account, opening one (named later through PATCH /v1/me) if
    // the phone has none yet.
    post("/v1/auth/otp/verify") {
        val request = call.body<OtpVerifyRequest>()
        call.reply(
            backend.locked {
                val otp = backend.otps[request.otpId] ?: problem(404, "otp_not_found", "Unknown code request")
                if (otp.expiresAt <= backend.now()) problem(410, "code_expired", "The code has expired")
                if (otp.code != request.code) problem(400, "invalid_code", "Wrong code")
                backend.otps.remove(request.otpId)
                val member = backend.members.values.firstOrNull { it.user.phone == otp.phone }
                    ?: Member(FamilyUser(backend.newId("mem"), otp.phone, "")).also { backend.members[it.user.id] = it }
                FamilyAuthResponse(member.user, backend.issueTokens(Principal(ActorKind.FAMILY, member.user.id)))
            },
        )
    }

    post("/v1/auth/password/register") {
        val request = call.body<PasswordRegisterRequest>()
        if (request.phone.isBlank() || request.password.isBlank() || request.displayName.isBlank()) {
            problem(400, "validation_failed", "Phone, password and name are required")
        }
        call.reply(
            backend.locked {
                if (backend.members.values.any { it.user.phone == request.phone }) {
                    problem(409, "phone_taken", "An account with this phone exists")
                }
                val member = Member(FamilyUser(backend.newId("mem"), request.phone, request.displayName), backend.hash(request.password))
                backend.members[member.user.id] = member
                FamilyAuthResponse(member.user, backend.issueTokens(Principal(ActorKind.FAMILY, member.user.id)))
            },
        )
    }

    post("/v1/auth/password/login") {
        val request = call.body<PasswordLoginRequest>()
        call.reply(
            backend.locked {
                val member = backend.members.values.firstOrNull { it.user.phone == request.phone }
                    ?.takeIf { backend.passwordMatches(it.passwordHash, request.password) }
                    ?: problem(401, "invalid_credentials", "Wrong phone or password")
                FamilyAuthResponse(member.user, backend.issueTokens(Principal(ActorKind.FAMILY, member.user.id)))
            },
        )
    }

    post("/v1/auth/password/change") {
        val request = call.body<PasswordChangeRequest>()
        if (request.newPassword.isBlank()) problem(400, "validation_failed", "New password missing")
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                if (!backend.passwordMatches(member.passwordHash, request.currentPassword)) {
                    problem(403, "wrong_password", "The current password is wrong")
                }
                member.passwordHash = backend.hash(request.newPassword)
            },
        )
    }

    post("/v1/auth/refresh") {
        val request = call.body<RefreshRequest>()
        call.reply(backend.locked { backend.refresh(request.refreshToken) })
    }

    post("/v1/auth/logout") {
        call.reply(
            backend.locked {
                backend.principalOf(call)
                backend.endSession(call.request.headers[HttpHeaders.Authorization]!!.removePrefix("Bearer "))
            },
        )
    }

    // The installation id makes a repeated registration the same senior, with a new session.
    post("/v1/seniors") {
        val request = call.body<SeniorRegistrationRequest>()
        if (request.installationId.isBlank()) problem(400, "validation_failed", "Installation id missing")
        call.reply(
            backend.locked {
                val senior = backend.seniorByInstallation[request.installationId]?.let { backend.seniors[it] }
                    ?: SeniorProfile(
                        id = backend.newId("sen"),
                        displayName = request.displayName,
                        addressAs = request.preferredName,
                        addressForm = request.addressForm,
                    ).also {
                        backend.seniors[it.id] = it
                        backend.seniorByInstallation[request.installationId] = it.id
                        backend.configs[it.id] = SeniorConfig()
                    }
                SeniorRegistrationResponse(senior, backend.issueTokens(Principal(ActorKind.SENIOR, senior.id)))
            },
            HttpStatusCode.Created,
        )
    }
}
