package app.aldebex.network

import app.aldebex.model.AiStatus
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AiApi(private val core: HttpCore) {

    /**
     * GET /v1/ai/status. Sends the stored access token and, after a 401, retries once
     * with a refreshed token. Transport errors become [ApiResult.NetworkError].
     */
    suspend fun status(timeoutMs: Long = STATUS_TIMEOUT_MS): ApiResult<AiStatus> {
        val path = "/v1/ai/status"

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Applies to each send, so with the retry the two requests can take up to twice
                // timeoutMs, 10,000 ms at the default, plus refresh time.
                timeout { requestTimeoutMillis = timeoutMs }
            }

        try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once, and only on 401 when refresh reports success; any other
            // status, or a failed refresh, keeps the first response.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Reads the token again so the retry uses the one current after refresh, not
                // firstToken.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                ApiResult.Success(response.body<AiStatus>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that fails to decode still reports the HTTP status.
                ApiResult.Failure(
                    ProblemDetails.of(
                        response.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

    companion object {
        /** Default request timeouts for the AI endpoints, in milliseconds. */
        const val AGENT_TIMEOUT_MS = 15_000L
        const val READ_TIMEOUT_MS = 35_000L
        const val SPEAK_TIMEOUT_MS = 8_000L
        const val STATUS_TIMEOUT_MS = 5_000L
        const val TRANSCRIBE_TIMEOUT_MS = 20_000L
    }
}
