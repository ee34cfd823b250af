package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.TalkEndRequest
import app.aldebex.model.TalkSession
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class TalkApi(
    private val core: HttpCore,
) {
    /**
     * Ends a session as the senior, sending [decline] in the request body.
     * On an unauthorized reply the token is refreshed once and the request is
     * sent again; a reply that cannot be decoded becomes a failure.
     */
    suspend fun endAsSenior(
        sessionId: String,
        decline: Boolean,
    ): ApiResult<TalkSession> {
        val path = ApiPaths.Talk.seniorSessionEnd(sessionId)

        // The first attempt and the retry share this, so both carry the same headers and body.
        suspend fun send(token: String?): HttpResponse =
            core.client.post(core.url(path)) {
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(TalkEndRequest(decline))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                // The token is read again after a successful refresh rather than reusing
                // firstToken. This second reply is kept whatever its status, so there is at most
                // one retry.
                response = send(core.tokens.get()?.accessToken)
            }
            // Any non-2xx reply, including a second 401, becomes a failure without decoding the
            // body as a session.
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from sending or refreshing end here.
            ApiResult.NetworkError(e)
        }
    }
}
