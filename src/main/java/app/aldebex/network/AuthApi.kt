/*
 * Wraps the auth HTTP endpoints and keeps the shared token store in step with their outcomes. Most
 * calls build a POST carrying the "X-Aldebex-Caps" header, turn a non-2xx status into a Failure
 * through core.problemOf, an undecodable 2xx body into a "client.bad_response" Failure, and any
 * other exception into NetworkError, while rethrowing cancellation. changePassword and logout read
 * the stored access token and, on 401, ask core.refresh with the rejected token and resend once.
 * Login, registration and verification write the returned tokens to core.tokens only on Success,
 * and logout clears them whatever the outcome.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.OtpRequest
import app.aldebex.model.OtpRequested
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.PasswordLoginRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Calls to the auth endpoints, made through [HttpCore]. Every successful login, registration
 * or verification writes its tokens into core.tokens.
 */
class AuthApi internal constructor(private val core: HttpCore) {

    /**
     * Exposes the store's flow rather than a snapshot, so collectors see every set done by the
     * calls below, including the null written by logout.
     */
    val tokens: StateFlow<AuthTokens?> = core.tokens.flow

    /**
     * `POST /v1/auth/otp` — ask the server to send a one-time passcode to [phone].
     * Unauthenticated: there is no session before login.
     */
    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> {
        // These locals feed the shared execute helper; with auth false no token is read, so the
        // request goes out without an Authorization header and a 401 comes back as an ordinary
        // Failure.
        val method = HttpMethod.Post
        val path = "/v1/auth/otp"
        val auth = false
        val query: List<Pair<String, Any?>> = emptyList()

        // Builds and executes one request, attaching the bearer token when there is one.
        suspend fun execute(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                // Every request built in this class sends this capability header with the same
                // value "talk".
                header("X-Aldebex-Caps", "talk")
                // Query entries with null values are skipped; the list here is empty, so no
                // parameters are added.
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
                contentType(ContentType.Application.Json)
                // The phone number is wrapped in OtpRequest and serialized as the JSON body
                // declared on the line above.
                setBody(OtpRequest(phone))
            }

        // The outer try covers sending and any retry, while the inner try around body() covers
        // only decoding, so transport errors and bad bodies map to different results.
        return try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = execute(firstToken)
            // On 401, refresh once and retry with the new token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = execute(core.tokens.get()?.accessToken)
            }
            // isSuccess covers the 2xx range, so for example 429 goes to problemOf while 204 goes
            // on to decoding.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<OtpRequested>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The real status, for example 200, is kept, so callers tell a decode failure
                    // from a server error by the code "client.bad_response".
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Anything else thrown while sending, such as a connection or timeout error, becomes
            // NetworkError carrying the exception.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * `POST /v1/auth/otp/verify`, sent without an access token. On success the
     * returned tokens are stored.
     */
    suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        // A single request with no token and no refresh-and-retry path, since no session exists
        // yet.
        val result: ApiResult<FamilyAuthResponse> = try {
            val response = core.client.request(core.url("/v1/auth/otp/verify")) {
                method = HttpMethod.Post
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A successful status whose body cannot be decoded is reported as a client-side problem.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        // Tokens are written only after the whole result is built, so a Failure or NetworkError
        // leaves the stored session untouched.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /** Creates an account with a password; stores the returned tokens into [TokenStore]. */
    suspend fun registerWithPassword(request: PasswordRegisterRequest): ApiResult<FamilyAuthResponse> {
        val path = "/v1/auth/password/register"
        val auth = false
        val query = emptyList<Pair<String, Any?>>()

        // Same builder as the execute helper in requestOtp, but the JSON body is the caller's
        // request object.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        val result: ApiResult<FamilyAuthResponse> = try {
            val firstToken = if (auth) core.tokens.get()?.accessToken else null
            var response = send(firstToken)
            // On 401 for an authenticated call, retry once after a successful token refresh
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

        // also hands back the same result after the side effect; only a Success writes
        // family.tokens into the store.
        return result.also { outcome ->
            if (outcome is ApiResult.Success) {
                val family = outcome.value
                core.tokens.set(family.tokens)
            }
        }
    }

    /**
     * Password login: `POST /v1/auth/password/login` with the [request]
     * as a JSON body, sent without a bearer token. On success the tokens
     * of the returned [FamilyAuthResponse] are stored.
     */
    suspend fun loginWithPassword(
        request: PasswordLoginRequest,
    ): ApiResult<FamilyAuthResponse> =
        core.request<FamilyAuthResponse>(HttpMethod.Post, "/v1/auth/password/login", auth = false) {
            jsonBody(request)
        }.onSuccess { core.tokens.set(it.tokens) }

    // Password change call: it sends an authorised request, retries once after a
    // token refresh when the server answers unauthorised, and maps the outcome to
    // an ApiResult.
    suspend fun changePassword(request: PasswordChangeRequest): ApiResult<Unit> {
        // This call reads the current access token up front; when none is stored no Authorization
        // header is sent, and the server's 401 then leads to refresh(null).
        return try {
            val method = HttpMethod.Post
            val path = "/v1/auth/password/change"
            val query = emptyList<Pair<String, Any?>>()
            val token = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // There is only one retry: the second response is used as is, so 401, then refresh
            // true, then 401 again ends as a Failure from problemOf.
            if (response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(token)) {
                    val fresh = core.tokens.get()?.accessToken
                    response = core.client.request(core.url(path)) {
                        this.method = method
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                        header("X-Aldebex-Caps", "talk")
                        for ((key, value) in query) {
                            if (value != null) parameter(key, value)
                        }
                        contentType(ContentType.Application.Json)
                        setBody(request)
                    }
                }
            }
            // The response checked here is the retried one when a refresh succeeded, otherwise the
            // first one.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                // Unit answers carry no body to decode
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
                } catch (faults: CancellationException) {
                    throw faults
                } catch (fault: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            fault.message,
                        )
                    )
                }
            }
        } catch (faults: CancellationException) {
            throw faults
        } catch (fault: Exception) {
            ApiResult.NetworkError(fault)
        }
    }

    /**
     * Registers a senior through an explicitly built HttpStatement rather than the request helper;
     * a Success stores its tokens like the other sign-up calls.
     */
    public suspend fun registerSenior(
        request: SeniorRegistrationRequest,
        idempotencyKey: String?,
    ): ApiResult<SeniorRegistrationResponse> {
        // When key(core, idempotencyKey) yields null, the Idempotency-Key header is left off the
        // request.
        val requestKey = key(core, idempotencyKey)
        // Sign-up goes out without an access token, so there is no refresh-and-retry on 401.
        val result: ApiResult<SeniorRegistrationResponse> = try {
            val response = HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url("/v1/seniors"))
                    method = HttpMethod.Post
                    if (requestKey != null) header("Idempotency-Key", requestKey)
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                },
                core.client,
            ).execute()
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SeniorRegistrationResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            code = "client.bad_response",
                            title = "Undecodable response",
                            detail = e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /**
     * Uses the current access token, or null when nothing is stored, and returns refresh's Boolean
     * directly with no ApiResult mapping.
     */
    public suspend fun refreshSession(): Boolean = core.refresh(core.tokens.get()?.accessToken)

    // --- Logout -----------------------------------------------------------------------------------

    /**
     * Logs out with an authenticated POST. The local tokens are always cleared, even when the
     * POST fails, and the result of the POST is returned.
     */
    suspend fun logout(): ApiResult<Unit> {
        val method = HttpMethod.Post
        val path = "/v1/auth/logout"
        val query = emptyList<Pair<String, Any?>>()

        // The logout request has no body or content type; only the bearer token, the capability
        // header and any non-null query entries are sent.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
            }

        val result: ApiResult<Unit> = try {
            // With no stored tokens the request goes out without Authorization, and a resulting
            // 401 calls refresh(null) before giving up.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401 the session is refreshed and, if that worked, the request is retried once with
            // the new token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Unit response: the body is not decoded.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine propagates instead of being reported as a
            // NetworkError. The tokens are still cleared, outside the cancellation.
            withContext(NonCancellable) { core.tokens.set(null) }
            throw e
        } catch (e: Exception) {
            // A network error still reaches the token clearing below, because this branch yields a
            // value instead of throwing.
            ApiResult.NetworkError(e)
        }
        // Always clear the local tokens.
        core.tokens.set(null)
        // By now the tokens are null in every non-cancelled path, so a Failure here does not mean
        // the local session survived.
        return result
    }

}
