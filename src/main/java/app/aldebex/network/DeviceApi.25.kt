package app.aldebex.network

import app.aldebex.model.FamilyMessage
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorSendMessageRequest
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

// This excerpt of DeviceApi holds the call that sends a family message. It posts the
// request with the current access token, refreshes the token and retries once when the
// server answers unauthorized, and turns the reply into an ApiResult.
class DeviceApi(private val core: HttpCore) {

    /** Posts the senior's message to their family. */
    suspend fun sendMessage(request: SeniorSendMessageRequest, idempotencyKey: String?): ApiResult<FamilyMessage> {
        // The key is resolved once, outside go, so the retry after a refresh carries the same
        // Idempotency-Key as the first post.
        val key = core.key(idempotencyKey)
        return try {
            val token = core.tokens.get()?.accessToken
            suspend fun go(t: String?): HttpResponse = core.client.request(core.url("/v1/senior/messages")) {
                method = HttpMethod.Post
                if (t != null) header(HttpHeaders.Authorization, "Bearer $t")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val resp = go(token)
            // One retry with the refreshed token; the second answer is decoded as it is.
            val final = if (resp.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                go(core.tokens.get()?.accessToken)
            } else resp
            // Any non-success status, including a second unauthorized reply, is handed to
            // problemOf.
            if (!final.status.isSuccess()) return ApiResult.Failure(core.problemOf(final))
            // A success status whose body cannot be decoded becomes a Failure with the real HTTP
            // status, not a NetworkError.
            try { ApiResult.Success(final.body<FamilyMessage>()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(final.status.value, "client.bad_response", "Undecodable response", e.message))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a network
            // error.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
