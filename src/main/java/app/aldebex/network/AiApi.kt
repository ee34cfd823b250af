/*
 * Wraps the AI endpoints of the backend as suspend calls that each return an ApiResult instead of
 * throwing. Each public method first rejects bad input locally, then sends with the access token
 * from core.tokens. After a 401 it calls core.refresh with the token it sent and, only if that
 * returns true, resends once with the token read again. Any non-2xx status is turned into a
 * Failure by core.problemOf, and an undecodable 2xx body becomes a client.bad_response Failure.
 * Any other exception becomes NetworkError, while CancellationException is rethrown so coroutine
 * cancellation still propagates.
 */
package app.aldebex.network

import app.aldebex.model.AiAgentTurnRequest
import app.aldebex.model.AiAgentTurnResponse
import app.aldebex.model.AiLimits
import app.aldebex.model.AiReadResult
import app.aldebex.model.AiSpeakRequest
import app.aldebex.model.AiStatus
import app.aldebex.model.AiTranscript
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * The optional cloud AI endpoints (status, agent turn, photo read, transcription, speech), made
 * through [HttpCore]. Each call carries its own request timeout; the defaults are below.
 */
class AiApi(private val core: HttpCore) {

    /**
     * GET /v1/ai/status. Sends the stored access token and, after a 401, retries once
     * with a refreshed token. Transport errors become [ApiResult.NetworkError].
     */
    suspend fun status(timeoutMs: Long = STATUS_TIMEOUT_MS): ApiResult<AiStatus> {
        val path = "/v1/ai/status"

        // The request is rebuilt on every call, so the retry can carry a different token. A null
        // token leaves out the Authorization header entirely rather than sending an empty bearer.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                // Same header name and value as HEADER_CAPS and CAPS in the companion, written as
                // literals here.
                header("X-Aldebex-Caps", "talk")
                timeout { requestTimeoutMillis = timeoutMs }
            }

        try {
            // The token actually sent is handed to core.refresh, and the retry reads core.tokens
            // again afterwards. There is at most one retry, so a second 401 falls through to the
            // failure branch below.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            // Any non-2xx status ends up here, including a repeated 401 or a 401 whose refresh
            // returned false.
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            // Decoding is caught separately so a malformed 2xx body keeps its real status code in
            // the Failure instead of being reported as a network error.
            return try {
                ApiResult.Success(response.body<AiStatus>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(
                        response.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // This also covers exceptions thrown by core.refresh or core.problemOf, since both run
            // inside this try.
            return ApiResult.NetworkError(e)
        }
    }

    /**
     * One turn of the agent ([AiAgentTurnRequest]). The request is sent with the stored access token;
     * on a 401 the token is refreshed and the request is sent once more. The call carries its own
     * request timeout of [timeoutMs].
     */
    suspend fun agentTurn(
        request: AiAgentTurnRequest,
        timeoutMs: Long = AGENT_TIMEOUT_MS,
    ): ApiResult<AiAgentTurnResponse> {
        suspend fun send(token: String?): HttpResponse = core.client.request(core.url("/v1/ai/agent")) {
            method = HttpMethod.Post
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            // The same request object is serialized again for the retry, so it must not be changed
            // between the two sends.
            setBody(request)
            timeout { requestTimeoutMillis = timeoutMs }
        }

        try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retry once with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                ApiResult.Success(response.body<AiAgentTurnResponse>())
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

    /**
     * Photo recognition. A multipart `image` part with an **allow-listed MIME type**.
     * The recognition result is returned.
     */
    suspend fun read(
        image: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "photo.jpg",
        timeoutMs: Long = READ_TIMEOUT_MS,
    ): ApiResult<AiReadResult> {
        // Checked before any network I/O. For example, 6,291,457 bytes returns a local 413 Failure
        // without contacting the server.
        if (image.size > 6_291_456L) {
            return local(413, "payload_too_large", "Photo too large")
        }
        // Membership in AiLimits.IMAGE_MIME_TYPES decides acceptance; the title text only
        // describes it. A rejected type returns a local 415 Failure.
        if (mimeType !in AiLimits.IMAGE_MIME_TYPES) {
            return local(415, "unsupported_media_type", "JPEG or PNG expected")
        }
        val path = "/v1/ai/read"
        val query = emptyList<Pair<String, Any?>>()

        // Builds and sends the upload; the multipart body is rebuilt for every attempt.
        suspend fun send(token: String?): HttpResponse = core.client.request(core.url(path)) {
            method = HttpMethod.Post
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            header("X-Aldebex-Caps", "talk")
            for ((name, value) in query) {
                if (value != null) parameter(name, value)
            }
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // One multipart part named image, whose own Content-Type is mimeType and
                        // whose Content-Disposition carries fileName.
                        append(
                            key = "image",
                            value = image,
                            headers = Headers.build {
                                append(HttpHeaders.ContentType, mimeType)
                                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                            },
                        )
                    },
                ),
            )
            timeout { requestTimeoutMillis = timeoutMs }
        }

        // Same flow as agentTurn, written as a single try expression that yields the result.
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the session once and resend with the new token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<AiReadResult>())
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
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Transcribe an audio segment server-side, with a per-call timeout overriding the client default.
     */
    suspend fun transcribe(
        audio: ByteArray,
        contentType: String,
        hints: List<String>,
        timeoutMs: Long = TRANSCRIBE_TIMEOUT_MS,
    ): ApiResult<AiTranscript> {
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so 2,097,153 bytes returns a local 413
        // Failure.
        if (audio.size > MAX_TRANSCRIBE_BODY_BYTES) return local(413, "payload_too_large", "Audio too large")
        // Only the first 20 hints are kept, in order, each becoming a repeated hints query
        // parameter. For example, 25 hints send 20 parameters, and an empty list sends none.
        val query = hints.take(20).map { "hints" to it }
        val path = "/v1/ai/transcribe"

        suspend fun exec(token: String?): HttpResponse = core.client.request(core.url(path)) {
            method = HttpMethod.Post
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            query.forEach { (k, v) -> parameter(k, v) }
            // The audio is sent as the raw body, not multipart. ContentType.parse throws on a
            // malformed string while the request is being built; that happens inside the try
            // below, so it comes back as NetworkError.
            setBody(ByteArrayContent(audio, ContentType.parse(contentType)))
            timeout { requestTimeoutMillis = timeoutMs }
        }

        return try {
            var sentToken = core.tokens.get()?.accessToken
            var response = exec(sentToken)
            // A refresh returning false keeps the 401 response, which then becomes a Failure
            // through core.problemOf.
            if (response.status == HttpStatusCode.Unauthorized) {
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

    /**
     * POST /v1/ai/speak with the talk capability. Returns the audio bytes; [timeoutMs] sets the
     * timeout for this request.
     */
    suspend fun speak(text: String, rate: Float?, timeoutMs: Long = SPEAK_TIMEOUT_MS): ApiResult<ByteArray> {
        // Validate locally before sending anything.
        if (text.isBlank()) return local(400, "validation_failed", "Nothing to say")
        // Length is counted in Unicode code points, not UTF-16 units, so a surrogate-pair emoji
        // counts once. 400 code points pass and 401 are rejected.
        if (text.codePointCount(0, text.length) > MAX_CHARS) {
            return local(400, "validation_failed", "Text too long")
        }
        // NaN is rejected explicitly because every comparison with NaN is false and it would
        // otherwise pass the range test. The bounds are inclusive, so 0.7 and 1.3 pass and 1.31
        // fails. A null rate skips the check and is passed into AiSpeakRequest as null.
        if (rate != null && (rate.isNaN() || rate < MIN_RATE || rate > MAX_RATE)) {
            return local(400, "validation_failed", "Rate out of range")
        }
        return try {
            val usedToken = core.tokens.get()?.accessToken
            var resp = reqSpeak(usedToken, text, rate, timeoutMs)
            // On 401, refresh the token once and resend with the new one.
            if (resp.status == HttpStatusCode.Unauthorized) {
                // The resend reuses the same text, rate and timeout, with only the token changed.
                if (core.refresh(usedToken)) resp = reqSpeak(core.tokens.get()?.accessToken, text, rate, timeoutMs)
            }
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                // The whole response body is read into memory as the audio bytes.
                try { ApiResult.Success(resp.body<ByteArray>()) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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

    /**
     * Builds the request explicitly and executes it through HttpStatement on core.client, rather
     * than through core.client.request as the other calls do.
     */
    private suspend fun reqSpeak(token: String?, text: String, rate: Float?, timeoutMs: Long): HttpResponse =
        HttpStatement(HttpRequestBuilder().apply {
            url(core.url("/v1/ai/speak")); method = HttpMethod.Post
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header(HEADER_CAPS, CAPS)
            contentType(ContentType.Application.Json)
            setBody(AiSpeakRequest(text, rate))
            // The socket timeout is set to the same value, so a stalled read also ends after
            // timeoutMs, not only the request as a whole.
            timeout { requestTimeoutMillis = timeoutMs; socketTimeoutMillis = timeoutMs }
        }, core.client).execute()

    /**
     * Local validation failures take the same ProblemDetails shape as server errors, with no
     * detail text, so callers can handle both alike. They involve no network call.
     */
    private fun <T> local(status: Int, code: String, title: String): ApiResult<T> =
        ApiResult.Failure(ProblemDetails.of(status, code, title))

    /**
     * The timeout defaults are public so callers can refer to them when overriding a single call.
     */
    companion object {
        /** Default request timeouts for the AI endpoints, in milliseconds. */
        const val AGENT_TIMEOUT_MS = 15_000L
        const val READ_TIMEOUT_MS = 35_000L
        const val SPEAK_TIMEOUT_MS = 8_000L
        const val STATUS_TIMEOUT_MS = 5_000L
        const val TRANSCRIBE_TIMEOUT_MS = 20_000L

        // Max uploaded audio bytes.
        private const val MAX_TRANSCRIBE_BODY_BYTES = 2L * 1024 * 1024

        // Upper bound for speak text, counted in code points.
        private const val MAX_CHARS = 400
        // Inclusive bounds for the optional speaking rate in speak.
        private const val MIN_RATE = 0.7f
        private const val MAX_RATE = 1.3f
        // Used only by reqSpeak; the other methods write the same header name and value as
        // literals.
        private const val HEADER_CAPS = "X-Aldebex-Caps"
        private const val CAPS = "talk"
    }
}
