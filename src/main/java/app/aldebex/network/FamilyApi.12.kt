package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi(private val core: HttpCore) {

    /**
     * Fetches a single command of a senior. Sends an authenticated GET, retries once
     * after a token refresh on 401, and maps the outcome to an ApiResult.
     */
    suspend fun command(seniorId: String, commandId: String): ApiResult<Command> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.command(seniorId, commandId)
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // With no stored token, the request goes out without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    // Null query values are left out rather than sent.
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            // Kept so the refresh below receives the token that got the 401; the retry then reads
            // whatever token is stored after the refresh.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and repeat the request with the new access token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Command::class == Unit::class) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as Command)
            } else {
                try {
                    ApiResult.Success(response.body<Command>())
                } catch (e: CancellationException) {
                    // Cancellation while reading the body is rethrown; any other decoding error
                    // becomes a Failure with the HTTP status, not a NetworkError.
                    throw e
                } catch (e: Exception) {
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
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other exception from sending, refreshing or building the failure ends up here.
            ApiResult.NetworkError(e)
        }
    }
}
