package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.DeviceHealth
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
     * Looks up the device health of a senior: sends an authorized request, retries once after
     * a token refresh on 401, and maps the reply to an ApiResult.
     */
    suspend fun health(seniorId: String): ApiResult<DeviceHealth> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.health(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // Rebuilds the whole request, so the retry sends the same headers and query.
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
            // With no stored token, the first request goes out without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token after an authorization failure
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is re-read after refresh; a second 401 is not retried and becomes a
                // Failure below.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<DeviceHealth>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keeps the HTTP status so a body that cannot be decoded is told apart from a
                    // transport error.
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
            ApiResult.NetworkError(e)
        }
    }

}
