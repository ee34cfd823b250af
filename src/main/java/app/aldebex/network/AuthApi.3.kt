package app.aldebex.network

import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.PasswordRegisterRequest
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

/** Authentication endpoints. */
class AuthApi internal constructor(private val core: HttpCore) {

    /** Creates an account with a password; stores the returned tokens into [TokenStore]. */
    suspend fun registerWithPassword(request: PasswordRegisterRequest): ApiResult<FamilyAuthResponse> {
        val path = "/v1/auth/password/register"
        // Registration sends no bearer token, so the 401 refresh-and-retry branch below never runs
        // here.
        val auth = false
        val query = emptyList<Pair<String, Any?>>()

        // This is a local function so a retry rebuilds the whole request with the refreshed token.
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
                    // Rethrow so coroutine cancellation propagates instead of being turned into a
                    // Failure result.
                    throw e
                } catch (e: Exception) {
                    // A 2xx response whose body fails to decode becomes a Failure carrying that
                    // status code, not a NetworkError.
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
            // Any other exception from sending or reading the response becomes a NetworkError.
            ApiResult.NetworkError(e)
        }

        return result.also { outcome ->
            if (outcome is ApiResult.Success) {
                val family = outcome.value
                // Tokens are stored only on Success. Failure and NetworkError leave the TokenStore
                // unchanged.
                core.tokens.set(family.tokens)
            }
        }
    }

}
