package app.aldebex.network

import app.aldebex.model.FamilyUser
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class MeApi(private val core: HttpCore) {

    suspend fun me(): ApiResult<FamilyUser> {
        val method = HttpMethod.Get
        val path = "/v1/me"
        return try {
            // Keep the token that was sent, since it is what gets passed to refresh after a 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(method, path, firstToken)
            // On 401 try one token refresh, then repeat the request with the new token
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Retried only once; a second 401 falls through to Failure.
                response = send(method, path, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyUser>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A success body that cannot be decoded is a Failure carrying the real HTTP
                    // status.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception here, including one from problemOf, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    private suspend fun send(method: HttpMethod, path: String, token: String?): HttpResponse =
        core.client.request(core.url(path)) {
            this.method = method
            // With no stored token the request goes out without an Authorization header.
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            header("X-Aldebex-Caps", "talk")
        }
}
