package app.aldebex.network

import app.aldebex.model.OtpRequest
import app.aldebex.model.OtpRequested
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Calls to the auth endpoints, made through [HttpCore].
 */
class AuthApi internal constructor(private val core: HttpCore) {

    /**
     * `POST /v1/auth/otp` — ask the server to send a one-time passcode to [phone].
     * Unauthenticated: there is no session before login.
     */
    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> {
        val method = HttpMethod.Post
        val path = "/v1/auth/otp"
        // With auth false, no Authorization header is sent and the 401 refresh branch never runs,
        // so a 401 here comes back as a Failure.
        val auth = false
        val query: List<Pair<String, Any?>> = emptyList()

        // Builds and executes one request, attaching the bearer token when there is one.
        suspend fun execute(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    // Null query values are left out of the URL, not sent empty.
                    if (v != null) {
                        parameter(k, v)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(OtpRequest(phone))
            }

        return try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = execute(firstToken)
            // On 401, refresh once and retry with the new token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Retries at most once; a second 401 falls through to Failure.
                response = execute(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<OtpRequested>())
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of becoming a result.
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode is a Failure carrying the real status, not a
                    // NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, including connection errors and errors while reading a problem
            // body, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * `POST /v1/auth/verify` — redeem [otpId] + [code] for a token pair and the signed-in user.
     * The tokens are stored right away so the authenticated calls that follow work.
     */
    suspend fun verifyOtp(otpId: String, code: String, handle: String, capabilities: String? = null): ApiResult<LoginCompleted> {
        val out = send<LoginCompleted>(
            path = "/v1/auth/verify",
            method = HttpMethod.Post,
            body = VerifyRequest(otpId = otpId, code = code, handle = handle, capabilities = capabilities),
            retryOnUnauthorized = false,
        )
        // Tokens are stored only on success; a failed verify leaves any existing tokens untouched.
        out.dataOrNull()?.tokens?.let(tokens::set)
        return out
    }

    /**
     * `POST /v1/auth/logout` — revoke the current session, then drop the stored tokens.
     * The outcome of the request is ignored.
     */
    suspend fun logout() {
        send<Unit>(path = "/v1/auth/logout", method = HttpMethod.Post, retryOnUnauthorized = false)
        // Runs whatever the request's outcome, so local tokens are dropped even when the server is
        // unreachable.
        tokens.clear()
    }
}
