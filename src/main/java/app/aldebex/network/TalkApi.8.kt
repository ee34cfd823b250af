package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Link
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Scope
import app.aldebex.model.TalkAskAnswer
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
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

class TalkApi internal constructor(private val core: HttpCore) {

    // Posts the granted scopes for an ask on a link. When the server answers
    // unauthorized, the token is refreshed once and the request is sent again;
    // the result is the decoded link or a problem.
    suspend fun answerAsk(linkId: String, grant: List<Scope>): ApiResult<Link> {
        val path = ApiPaths.Talk.seniorAsk(linkId)
        val query = emptyList<Pair<String, Any?>>()
        val retryOnUnauthorized = true

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                // With no stored token the request goes out without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(TalkAskAnswer(grant))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (retryOnUnauthorized && response.status == HttpStatusCode.Unauthorized) {
                // The rejected token is handed to refresh; the request is resent only when refresh
                // returns true, and at most once, so a second 401 falls through as a failure.
                if (core.refresh(firstToken)) {
                    response = send(core.tokens.get()?.accessToken)
                }
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Link>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
