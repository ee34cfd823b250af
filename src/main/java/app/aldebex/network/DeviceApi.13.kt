package app.aldebex.network

import app.aldebex.model.LocationUpload
import app.aldebex.model.ProblemDetails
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
import kotlin.coroutines.cancellation.CancellationException

class DeviceApi(
    private val core: HttpCore,
) {

    /** POST /v1/senior/locations — upload a location batch. */
    suspend fun uploadLocations(upload: LocationUpload, idempotencyKey: String? = null): ApiResult<Unit> {
        val path = "/v1/senior/locations"
        // Computed once, before any attempt, so the retry carries the same Idempotency-Key as the
        // first send.
        val requestKey = key(core, idempotencyKey)
        return try {
            suspend fun send(token: String?) =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    requestKey?.let { header("Idempotency-Key", it) }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(upload)
                }

            // The rejected token is kept so refresh is told which token failed.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // An unauthorized answer is retried once when the token could be refreshed
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is re-read after refresh; there is at most one retry.
                response = send(core.tokens.get()?.accessToken)
            }

            // Any non-2xx status, including a second 401, becomes a Failure with the server's
            // problem details.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                // A Unit result needs no body
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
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
            // Cancellation is rethrown so it reaches the caller's coroutine instead of turning
            // into a NetworkError.
            throw e
        } catch (e: Exception) {
            // Other exceptions from sending or reading the response end here.
            ApiResult.NetworkError(e)
        }
    }

}
