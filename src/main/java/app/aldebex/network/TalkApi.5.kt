package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Scope
import app.aldebex.model.TalkAskRequest
import app.aldebex.model.TalkAvailability
import io.ktor.client.call.body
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
import java.util.concurrent.CancellationException

public class TalkApi(private val core: HttpCore) {

    /**
     * Asks whether a voice call to the senior is allowed for the given scopes.
     * Sends the stored access token, refreshes it and retries once when the server
     * answers unauthorized, then maps the response to a success, a failure or a network error.
     */
    public suspend fun ask(seniorId: String, scopes: List<Scope>): ApiResult<TalkAvailability> {
        val method = HttpMethod.Post
        val path = ApiPaths.Talk.ask(seniorId)

        // Builds a new request on each call, so the retry sends the body and headers again with
        // whichever token it is given.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // With no stored token the request is sent without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(TalkAskRequest(scopes))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token after a successful refresh.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // A second 401, or a 401 whose refresh returned false, is not retried and ends here as
            // a Failure.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    val availability = response.body<TalkAvailability>()
                    ApiResult.Success(availability)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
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
