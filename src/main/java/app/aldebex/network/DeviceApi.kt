package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorProfile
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

class DeviceApi(private val core: HttpCore) {

    /**
     * Loads the signed-in senior's profile — [SeniorProfile]. Requires auth.
     */
    suspend fun me(): ApiResult<SeniorProfile> {
        val method = HttpMethod.Get
        val path = "/v1/senior/me"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            // Keep the token that was actually sent so core.refresh is told which token got the
            // 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Only one retry; a second 401 falls through to Failure.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (SeniorProfile::class == Unit::class) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as SeniorProfile)
            } else {
                try {
                    ApiResult.Success(response.body<SeniorProfile>())
                } catch (e: CancellationException) {
                    // Rethrow cancellation so the calling coroutine stops instead of the cancel
                    // being reported as a decode failure.
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode keeps its HTTP status under code
                    // "client.bad_response".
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
            // Same rule: cancellation must propagate rather than become a NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other exception, including from refresh or problemOf, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
