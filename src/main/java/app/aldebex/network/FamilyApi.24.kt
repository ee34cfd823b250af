package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(private val core: HttpCore) {

    /**
     * Cursor page through a senior's media, optionally filtered by [purpose].
     * Sends an authorised GET with the Talk capability and a Bearer token (if signed in); on a
     * `401` refreshes the token pair once and retries; then decodes the page or maps the
     * `ProblemDetails`.
     */
    suspend fun media(
        seniorId: String,
        purpose: MediaPurpose? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<MediaMeta>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.media(seniorId)
        // A null purpose gives a pair with a null value, which the request loop drops.
        val query = page(cursor, limit) + ("purpose" to purpose?.name)

        // Built per token so the retry carries the refreshed access token.
        suspend fun sendWith(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value are sent.
                for ((name, value) in query) {
                    if (value != null) parameter(name, value)
                }
            }

        return try {
            val sentToken = core.tokens.get()?.accessToken
            var response = sendWith(sentToken)
            // Only one retry is made. If the refresh fails, or the retried request is also 401,
            // that response falls through to the failure mapping below.
            if (response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(sentToken)) {
                    response = sendWith(core.tokens.get()?.accessToken)
                }
            }
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            // A body that will not decode becomes a Failure that keeps the real HTTP status, not a
            // NetworkError.
            try {
                ApiResult.Success(response.body<Page<MediaMeta>>())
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
