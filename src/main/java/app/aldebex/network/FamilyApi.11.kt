/*
 * Wraps member endpoints that take a senior id, turning HTTP exchanges through the shared HttpCore
 * into ApiResult values. Listing delegates to HttpCore's paged JSON helper, while sending builds
 * its own POST so it can replay the request after a token refresh. The outcome is one of three
 * shapes: Success with a decoded body, Failure carrying ProblemDetails for error statuses or
 * undecodable bodies, or NetworkError for other exceptions.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.ProblemDetails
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

/** Member API; the seniorId is passed explicitly on every call. */
class FamilyApi internal constructor(private val core: HttpCore) {

    /** Command history, cursor-paged. */
    suspend fun commands(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<Command>> =
        core.getJson(ApiPaths.Family.commands(seniorId), cursor, limit)

    /** Issues a command; retries with the same idempotency key reuse the same intent. */
    suspend fun sendCommand(seniorId: String, request: CreateCommandRequest, idempotencyKey: String?): ApiResult<Command> {
        val path = ApiPaths.Family.commands(seniorId)
        // The key is resolved once, outside send, so the retry after a 401 carries the same
        // Idempotency-Key as the first attempt.
        val key = core.key(idempotencyKey)

        // A local builder lets the identical request be rebuilt with a new token; a null token or
        // key simply leaves that header off.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                // capability negotiation: this request composes a talk brief
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // a 401 gets one retry after a successful token refresh
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Command>())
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
