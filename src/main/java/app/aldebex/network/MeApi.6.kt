package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class MeApi(private val core: HttpCore) {

    /** `POST /v1/setup-packs` with `X-Aldebex-Caps: talk`. On 401 the token is refreshed and the
     *  request is sent once more with the same idempotency key. */
    suspend fun createSetupPack(
        request: SetupPackRequest,
        idempotencyKey: String? = null,
    ): ApiResult<SetupPackCreated> = try {
        // Resolved once, so the retry after a refresh sends the same idempotency key as the first
        // attempt.
        val key = core.key(idempotencyKey)
        suspend fun send(token: String?) = core.client.request(core.url("/v1/setup-packs")) {
            method = HttpMethod.Post
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            key?.let { header("Idempotency-Key", it) }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val firstToken = core.tokens.get()?.accessToken
        var response = send(firstToken)
        // There is at most one retry. If refresh reports false, the 401 response falls through and
        // is returned as a Failure.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            response = send(core.tokens.get()?.accessToken)
        }
        if (response.status.isSuccess()) {
            // A success status whose body fails to decode becomes a Failure with that status, not
            // a NetworkError. Cancellation is always rethrown.
            try { ApiResult.Success(response.body<SetupPackCreated>()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)) }
        } else ApiResult.Failure(core.problemOf(response))
    } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiResult.NetworkError(e) }
}
