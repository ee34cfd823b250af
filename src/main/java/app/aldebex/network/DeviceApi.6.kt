package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Link
import app.aldebex.model.ProblemDetails
import app.aldebex.model.UpdateGrantsRequest
import io.ktor.client.call.body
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
import kotlin.coroutines.cancellation.CancellationException

class DeviceApi internal constructor(private val core: HttpCore) {

    /**
     * Update the grants of an existing link. On an unauthorized answer the
     * access token is refreshed once and the request is sent again.
     */
    suspend fun updateGrants(linkId: String, request: UpdateGrantsRequest): ApiResult<Link> {
        val path = ApiPaths.Device.linkGrants(linkId)
        return try {
            // Builds and sends the PUT, with a bearer header when a token is known.
            suspend fun rb(token: String?): HttpResponse {
                val builder = HttpRequestBuilder().apply {
                    url(core.url(path))
                    method = HttpMethod.Put
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                return HttpStatement(builder, core.client).execute()
            }
            // Read once so the same value is both sent and passed to refresh.
            val sent = core.tokens.get()?.accessToken
            var res = rb(sent)
            // Only one retry is made, and only when refresh reports true; a second Unauthorized
            // falls through to the failure below. The token actually sent is handed to refresh.
            if (res.status == HttpStatusCode.Unauthorized && core.refresh(sent)) {
                // The token is read again; if none exists, the retry goes without Authorization.
                res = rb(core.tokens.get()?.accessToken)
            }
            if (!res.status.isSuccess()) return ApiResult.Failure(core.problemOf(res))
            // A body that cannot be decoded becomes a failure instead of a network error.
            try {
                ApiResult.Success(res.body<Link>())
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not reported as a failure.
                throw c
            } catch (e: Exception) {
                // The failure keeps the response's success status code.
                ApiResult.Failure(
                    ProblemDetails.of(
                        res.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Exception) {
            ApiResult.NetworkError(t)
        }
    }

}
