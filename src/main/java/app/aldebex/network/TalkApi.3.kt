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
import java.util.concurrent.CancellationException

class TalkApi(
    private val core: HttpCore,
) {
    suspend fun session(seniorId: String, sessionId: String): ApiResult<TalkSession> {
        val method = HttpMethod.Get
        val path = ApiPaths.Talk.session(seniorId, sessionId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // Kept so refresh is told which token was rejected. Only one replay happens, so a
            // second 401 ends as a failure.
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
            // On an unauthorised reply, refresh the token and replay the request once.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read again after refresh rather than reusing firstToken; headers and query
                // repeat the first request exactly.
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
            // Any non-2xx status, including a 401 still left after the replay, goes to problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<TalkSession>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
