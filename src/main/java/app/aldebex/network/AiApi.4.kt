package app.aldebex.network

import app.aldebex.model.AiTranscript
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import java.util.concurrent.CancellationException

class AiApi(private val core: HttpCore) {

    /**
     * Transcribe an audio segment server-side, with a per-call timeout overriding the client default.
     */
    suspend fun transcribe(
        audio: ByteArray,
        contentType: String,
        hints: List<String>,
        timeoutMs: Long,
    ): ApiResult<AiTranscript> {
        // The limit is 2,097,152 bytes. Larger audio returns a 413 before any request is made.
        if (audio.size > MAX_TRANSCRIBE_BODY_BYTES) return local(413, "payload_too_large", "Audio too large")
        // Only the first 20 hints are sent, each as a repeated "hints" query parameter.
        val query = hints.take(20).map { "hints" to it }
        val path = "/v1/ai/transcribe"

        suspend fun exec(token: String?): HttpResponse = core.client.request(core.url(path)) {
            method = HttpMethod.Post
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            query.forEach { (k, v) -> parameter(k, v) }
            setBody(ByteArrayContent(audio, ContentType.parse(contentType)))
            timeout { requestTimeoutMillis = timeoutMs }
        }

        return try {
            var sentToken = core.tokens.get()?.accessToken
            var response = exec(sentToken)
            if (response.status == HttpStatusCode.Unauthorized) {
                // On a 401, refresh is tried once with the token that was sent, then the request
                // is repeated once. If refresh fails, the original 401 falls through to problemOf.
                if (core.refresh(sentToken)) {
                    sentToken = core.tokens.get()?.accessToken
                    response = exec(sentToken)
                }
            }
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(response.body<AiTranscript>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The decode failure keeps the server's success status code.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    companion object {
        // Max uploaded audio bytes.
        private const val MAX_TRANSCRIBE_BODY_BYTES = 2L * 1024 * 1024
    }
}
