package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyMessage
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SendMessageRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

class FamilyApi internal constructor(private val core: HttpCore) {

    /** Posts [request] to the senior's messages; on 401 refreshes the token and sends once more. */
    suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
        idempotencyKey: String? = null,
    ): ApiResult<FamilyMessage> {
        val path = ApiPaths.Family.messages(seniorId)
        // Computed once, outside send, so a retry after a refresh carries the same Idempotency-Key
        // as the first attempt.
        val key = key(core, idempotencyKey)
        suspend fun send(token: String?) = core.client.prepareRequest {
            url(core.url(path))
            method = HttpMethod.Post
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (key != null) header("Idempotency-Key", key)
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }.execute()
        return try {
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            // Only one retry: the token that got the 401 is passed to refresh, and a second 401
            // falls through to Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            if (!response.status.isSuccess()) ApiResult.Failure(core.problemOf(response))
            else ApiResult.Success(
                try {
                    response.body<FamilyMessage>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Returns from sendMessage itself, so an undecodable success body becomes a
                    // Failure carrying the real status rather than a NetworkError.
                    return ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
