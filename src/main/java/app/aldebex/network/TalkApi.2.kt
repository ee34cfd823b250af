package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.StartTalkRequest
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkTicket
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

class TalkApi(private val core: HttpCore) {

    // Starts a talk session; on 401 the token is refreshed once and the request is sent again.
    suspend fun start(seniorId: String, mode: TalkMode): ApiResult<TalkTicket> = try {
        val path = ApiPaths.Talk.sessions(seniorId)
        var token = core.tokens.get()?.accessToken
        var res = sendStart(path, token, mode)

        // The rejected token is passed to refresh, and the request is resent at most once, only
        // when refresh returns true; a second 401 falls through as a failure.
        if (res.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            token = core.tokens.get()?.accessToken
            res = sendStart(path, token, mode)
        }

        if (res.status.isSuccess()) {
            try {
                ApiResult.Success(res.body<TalkTicket>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A success status with an undecodable body becomes a Failure carrying that
                // status, not a NetworkError.
                ApiResult.Failure(
                    ProblemDetails.of(
                        status = res.status.value,
                        type = "client.bad_response",
                        title = "Undecodable response",
                        detail = e.message,
                    ),
                )
            }
        } else {
            ApiResult.Failure(core.problemOf(res))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    private suspend fun sendStart(path: String, token: String?, mode: TalkMode): HttpResponse =
        core.client.post(core.url(path)) {
            // With no stored token, the request goes out without an Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(StartTalkRequest(mode))
        }
}
