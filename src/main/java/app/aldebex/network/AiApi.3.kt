package app.aldebex.network

import app.aldebex.model.AiLimits
import app.aldebex.model.AiReadResult
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class AiApi(
    private val core: HttpCore,
) {

    companion object

    /**
     * Photo recognition. A multipart `image` part with an **allow-listed MIME type**.
     * The recognition result is returned.
     */
    suspend fun read(
        image: ByteArray,
        mimeType: String,
        fileName: String,
        timeoutMs: Long,
    ): ApiResult<AiReadResult> {
        // 6_291_456 bytes is 6 × 1024 × 1024, so 6 MiB is the largest accepted upload. An
        // oversized photo is rejected here and never sent.
        if (image.size > 6_291_456L) {
            return local(413, "payload_too_large", "Photo too large")
        }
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
            // The timeout applies to each attempt on its own, so a refreshed retry can take up to
            // twice timeoutMs in total.
            timeout { requestTimeoutMillis = timeoutMs }
        }

        return try {
            // With no stored token, the first attempt goes out without an Authorization header.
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
}
