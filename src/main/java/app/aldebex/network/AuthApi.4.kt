package app.aldebex.network

import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.PasswordLoginRequest
import io.ktor.http.HttpMethod

/**
 * Auth endpoints built on the shared HttpCore; a successful login here writes its tokens into
 * core.tokens.
 */
class AuthApi internal constructor(private val core: HttpCore) {

    /**
     * Password login: `POST /v1/auth/password/login` with the [request]
     * as a JSON body, sent without a bearer token. On success the tokens
     * of the returned [FamilyAuthResponse] are stored.
     */
    suspend fun loginWithPassword(
        request: PasswordLoginRequest,
    ): ApiResult<FamilyAuthResponse> =
        core.request<FamilyAuthResponse>(HttpMethod.Post, "/v1/auth/password/login", auth = false) {
            // Tokens are stored only on success, so a failed login leaves the held tokens as they
            // were.
            jsonBody(request)
        }.onSuccess { core.tokens.set(it.tokens) }

}
