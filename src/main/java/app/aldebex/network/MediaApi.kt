/*
 * Wraps the media endpoints behind HttpCore: a multipart POST upload, and GET calls for a blob's
 * bytes and its metadata. Each call reads the stored access token, sends once, and on a 401 passes
 * that token to core.refresh; only if refresh returns true does it resend once with the newly
 * stored token. A 2xx with a decodable body becomes Success, an undecodable one becomes Failure
 * coded client.bad_response, any other status goes through core.problemOf, and thrown exceptions
 * become NetworkError. Cancellation is always rethrown so coroutine cancellation still propagates.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * The media API: binary upload and download of media blobs and their metadata.
 */
class MediaApi internal constructor(private val core: HttpCore) {

    /**
     * `POST /v1/media` — multipart upload of [meta] (as JSON) and [bytes]. The same
     * idempotency key is sent again when the request is retried after a 401.
     *
     * Files over 10 MiB fail locally with a 413 problem, without a request.
     */
    suspend fun upload(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        fileName: String = "upload",
        idempotencyKey: String? = null,
    ): ApiResult<MediaMeta> {
        // 10485760 is 10 × 1024 × 1024. The test is strictly greater, so a file of exactly
        // 10485760 bytes is still sent.
        if (bytes.size > 10485760L) {
            return ApiResult.Failure(
                ProblemDetails.of(
                    413,
                    "payload_too_large",
                    "File too large",
                ),
            )
        }
        // The metadata is encoded once, outside attempt, so the first request and the retry carry
        // identical JSON.
        val metaJson = core.json.encodeToString(MediaUploadMeta.serializer(), meta)
        // The key is resolved once, before any request, so a retry after refresh sends the same
        // value. If it is null, no Idempotency-Key header is added.
        val key = core.key(idempotencyKey)
        return try {
            // This local function builds a fresh request and multipart body on every call. It
            // takes the token as a parameter so the retry can use the refreshed one.
            suspend fun attempt(token: String?) =
                core.client.request(core.url("/v1/media")) {
                    method = HttpMethod.Post
                    token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    key?.let { header("Idempotency-Key", it) }
                    header("X-Aldebex-Caps", "talk")
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                append(
                                    key = "meta",
                                    value = metaJson,
                                    headers = Headers.build { append(HttpHeaders.ContentType, "application/json") },
                                )
                                append(
                                    key = "content",
                                    value = bytes,
                                    headers = Headers.build {
                                        // The content part takes its type from meta.contentType,
                                        // and fileName is inserted between quotes unchanged.
                                        append(HttpHeaders.ContentType, meta.contentType)
                                        append(
                                            HttpHeaders.ContentDisposition,
                                            "filename=\"$fileName\"",
                                        )
                                    },
                                )
                            },
                        ),
                    )
                }

            // The token is kept so refresh receives the exact token the server rejected.
            val token = core.tokens.get()?.accessToken
            var response = attempt(token)
            // There is at most one retry. If refresh returns false, the 401 response falls through
            // to core.problemOf.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                response = attempt(core.tokens.get()?.accessToken)
            }
            if (response.status.isSuccess()) {
                // This inner try separates a decode failure from a transport failure. For example,
                // a 200 with malformed JSON yields Failure with status 200 and
                // client.bad_response, not NetworkError.
                try {
                    ApiResult.Success(response.body<MediaMeta>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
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

    /** Fetches the blob's bytes. */
    suspend fun download(mediaId: String): ApiResult<ByteArray> {
        return try {
            val response = getWithRefresh(ApiPaths.Media.content(mediaId))
            if (response.status.isSuccess()) {
                try {
                    // The whole body is read into memory as one array.
                    ApiResult.Success(response.body<ByteArray>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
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

    /** Fetches the metadata of a media blob. */
    suspend fun meta(mediaId: String): ApiResult<MediaMeta> {
        return try {
            val response = getWithRefresh(ApiPaths.Media.meta(mediaId))
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(response.body<MediaMeta>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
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
     * Download and meta share this single-retry flow. Unlike upload, it sends no idempotency key.
     */
    private suspend fun getWithRefresh(path: String): HttpResponse {
        val token = core.tokens.get()?.accessToken
        val response = get(path, token)
        return if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            get(path, core.tokens.get()?.accessToken)
        } else {
            response
        }
    }

    /**
     * The Authorization header is added only when a token exists; the caps header is sent on every
     * request.
     */
    private suspend fun get(path: String, accessToken: String?): HttpResponse =
        core.client.request(core.url(path)) {
            method = HttpMethod.Get
            accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header("X-Aldebex-Caps", "talk")
        }
}
