package app.aldebex.network

import app.aldebex.model.Heartbeat
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// The heartbeat call sends the heartbeat with the stored access token, refreshes
// the token once if the server answers unauthorized, and maps the outcome to an
// ApiResult.
class DeviceApi internal constructor(
    private val core: HttpCore,
) {

    suspend fun heartbeat(body: Heartbeat, idempotencyKey: String? = null): ApiResult<Unit> {
        val path = "/v1/senior/heartbeat"
        // Computed once so the retry sends the same Idempotency-Key as the first attempt.
        val key = core.key(idempotencyKey)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // Kept so refresh is given the token the first request was sent with.
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // One retry with a refreshed token after an unauthorized answer.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read again after refresh; if null, the retry goes out without an Authorization
                // header.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    if (key != null) header("Idempotency-Key", key)
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
            // A second unauthorized answer lands here as a Failure, with no further retry.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A Unit result carries no body to decode.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported; it must be caught before Exception,
            // which would turn it into a NetworkError.
            throw e
        } catch (e: Exception) {
            // Exceptions from refresh or problemOf also end up here.
            ApiResult.NetworkError(e)
        }
    }
}
