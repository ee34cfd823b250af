package app.aldebex.network

import app.aldebex.model.AiSpeakRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AiApi(private val core: HttpCore) {

    /**
     * POST /v1/ai/speak with the talk capability. Returns the audio bytes; [timeoutMs] sets the
     * timeout for this request.
     */
    suspend fun speak(text: String, rate: Float?, timeoutMs: Long): ApiResult<ByteArray> {
        // Validate locally before sending anything.
        if (text.isBlank()) return local(400, "validation_failed", "Nothing to say")
        // Counts code points, not UTF-16 chars, so an emoji made of a surrogate pair counts as one
        // of the 400.
        if (text.codePointCount(0, text.length) > MAX_CHARS) {
            return local(400, "validation_failed", "Text too long")
        }
        // NaN fails every comparison, so without isNaN() it would slip past both bounds and be
        // sent.
        if (rate != null && (rate.isNaN() || rate < MIN_RATE || rate > MAX_RATE)) {
            return local(400, "validation_failed", "Rate out of range")
        }
        return try {
            val usedToken = core.tokens.get()?.accessToken
            var resp = reqSpeak(usedToken, text, rate, timeoutMs)
            // On 401, refresh the token once and resend with the new one.
            if (resp.status == HttpStatusCode.Unauthorized) {
                // Passes the rejected token so refresh can tell which token failed. Only one
                // resend is made; a second 401 falls through as a Failure.
                if (core.refresh(usedToken)) resp = reqSpeak(core.tokens.get()?.accessToken, text, rate, timeoutMs)
            }
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                // Cancellation is rethrown so coroutine cancellation is never reported as a
                // Failure or NetworkError.
                try { ApiResult.Success(resp.body<ByteArray>()) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A body that cannot be read keeps the HTTP status and becomes a Failure, not
                    // a NetworkError.
                    ApiResult.Failure(ProblemDetails.of(resp.status.value, "client.bad_response",
                        "Undecodable response", e.message))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    private suspend fun reqSpeak(token: String?, text: String, rate: Float?, timeoutMs: Long): HttpResponse =
        HttpStatement(HttpRequestBuilder().apply {
            url(core.url("/v1/ai/speak")); method = HttpMethod.Post
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header(HEADER_CAPS, CAPS)
            contentType(ContentType.Application.Json)
            setBody(AiSpeakRequest(text, rate))
            // The same limit applies to the whole request and to socket inactivity.
            timeout { requestTimeoutMillis = timeoutMs; socketTimeoutMillis = timeoutMs }
        }, core.client).execute()

    private fun <T> local(status: Int, code: String, title: String): ApiResult<T> =
        ApiResult.Failure(ProblemDetails.of(status, code, title))

    companion object {
        private const val MAX_CHARS = 400
        private const val MIN_RATE = 0.7f
        private const val MAX_RATE = 1.3f
        private const val HEADER_CAPS = "X-Aldebex-Caps"
        private const val CAPS = "talk"
    }
}
