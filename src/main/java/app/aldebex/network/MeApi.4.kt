package app.aldebex.network

import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

class MeApi internal constructor(private val core: HttpCore) {
    /**
     * Posts a link claim with the stored access token, refreshes the token once when the server
     * answers 401, and decodes the response.
     */
    suspend fun claimLink(
        request: LinkClaimRequest,
        idempotencyKey: String? = null,
    ): ApiResult<Link> {
        // The key is computed once, so a retry after a refresh carries the same Idempotency-Key as
        // the first attempt.
        val key = core.key(idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.preparePost(core.url("/v1/links/claim")) {
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()

        return try {
            var usedToken = core.tokens.get()?.accessToken
            var response = send(usedToken)
            // At most one retry: it runs only when the first answer is 401 and core.refresh
            // accepts the token that was sent. A second 401 ends up as a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(usedToken)) {
                usedToken = core.tokens.get()?.accessToken
                response = send(usedToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A body that cannot be decoded (or is null) is reported as a client-side problem.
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
            // Cancellation is rethrown so it stops the coroutine instead of being reported as a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other exception from sending or refreshing is reported as a NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
