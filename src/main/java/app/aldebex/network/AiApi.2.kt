package app.aldebex.network

import app.aldebex.model.AiAgentTurnRequest
import app.aldebex.model.AiAgentTurnResponse
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class AiApi(private val core: HttpCore) {
    /**
     * One turn of the agent ([AiAgentTurnRequest]). The request is sent with the stored access token;
     * on a 401 the token is refreshed and the request is sent once more. The call carries its own
     * request timeout of [timeoutMs].
     */
    suspend fun agentTurn(request: AiAgentTurnRequest, timeoutMs: Long): ApiResult<AiAgentTurnResponse> {
        // Local function, so the retry rebuilds the whole request with the new token.
        suspend fun send(token: String?): HttpResponse = core.client.request(core.url("/v1/ai/agent")) {
            method = HttpMethod.Post
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
            timeout { requestTimeoutMillis = timeoutMs }
        }

        try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retry once with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // Also reached when the retried request still gets a 401 or the refresh fails.
                return ApiResult.Failure(core.problemOf(response))
            }
            // A success status with an undecodable body keeps its status as client.bad_response,
            // not a network error.
            return try {
                ApiResult.Success(response.body<AiAgentTurnResponse>())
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
        } catch (e: CancellationException) {
            // Same here; other exceptions, including the timeout set on each send, become
            // NetworkError.
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

    companion object
}
