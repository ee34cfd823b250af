package app.aldebex.network

import app.aldebex.model.DoseLogUpload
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

public class DeviceApi(private val core: HttpCore) {

    /**
     * Uploads [upload] to `POST /v1/senior/doses`. On a 401 the access token is
     * refreshed once and the request is sent again with the new token.
     */
    public suspend fun uploadDoses(
        upload: DoseLogUpload,
        idempotencyKey: String? = null,
    ): ApiResult<Unit> {
        // The key is resolved once, outside send, so the retry carries the same Idempotency-Key as
        // the first attempt.
        val key = key(core, idempotencyKey)

        // A request builder is consumed by sending, so each attempt builds a fresh one.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url("/v1/senior/doses")) {
                method = HttpMethod.Post
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(upload)
            }

        return try {
            // Kept so refresh is told which token was rejected.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once; a second 401 falls through and becomes a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
