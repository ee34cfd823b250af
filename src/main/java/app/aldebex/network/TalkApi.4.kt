package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.TalkSession
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class TalkApi(
    /**
     * Shared HTTP core: the client, the token store and the token refresh.
     */
    private val core: HttpCore,
) {

    /**
     * Ends one senior's talk session with a POST. Sends the stored access token, retries once
     * after a refresh when the server answers unauthorized, and maps the response to a success,
     * a failure or a network error.
     */
    suspend fun end(
        seniorId: String,
        sessionId: String,
    ): ApiResult<TalkSession> {
        val method = HttpMethod.Post
        val path = ApiPaths.Talk.sessionEnd(seniorId, sessionId)
        // Empty, so no query parameters are added; null values would be skipped.
        val query = emptyList<Pair<String, Any?>>()
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }
            // One retry with a fresh token after the server rejects the first one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read again after the refresh; if still null, the retry goes out without
                // Authorization.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    for ((key, value) in query) {
                        if (value != null) {
                            parameter(key, value)
                        }
                    }
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<TalkSession>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode is still a Failure, carrying the real status
                    // with the client.bad_response code.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // NetworkError by the catch below.
            throw e
        } catch (e: Exception) {
            // Any other exception from sending, refreshing or reading the problem body ends here.
            ApiResult.NetworkError(e)
        }
    }
}
