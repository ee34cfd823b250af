package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.TalkTicket
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class TalkApi(private val core: HttpCore) {

    /**
     * The talk ticket the caller is currently assigned to, or null when there is
     * none (204). A 401 triggers a single token refresh followed by one retry.
     */
    suspend fun current(): ApiResult<TalkTicket?> {
        val path = "/v1/senior/talk/current"

        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Get
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            // With no stored token, the request goes out without an Authorization header.
            val first = core.tokens.get()?.accessToken
            var response = send(first)
            // The failed token is passed so the refresh can tell whether it is stale; only one
            // retry is made, and it re-reads the store to pick up the new token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(first)) {
                response = send(core.tokens.get()?.accessToken)
            }
            when {
                // No active talk assignment is a normal, non-error state.
                response.status == HttpStatusCode.NoContent -> ApiResult.Success(null)
                // This runs after the 204 check because 204 also counts as success but has no body
                // to decode.
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                else ->
                    try {
                        ApiResult.Success(response.body<TalkTicket>())
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (decodeFailure: Exception) {
                        // The real HTTP status is kept, marked as a client-side decode problem.
                        ApiResult.Failure(
                            ProblemDetails.of(
                                status = response.status.value,
                                type = "client.bad_response",
                                title = "Undecodable response",
                                detail = decodeFailure.message,
                            )
                        )
                    }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            ApiResult.NetworkError(cause)
        }
    }

}
