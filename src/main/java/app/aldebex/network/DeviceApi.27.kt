package app.aldebex.network

import app.aldebex.model.Event
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

class DeviceApi(private val core: HttpCore) {

    /**
     * GET /v1/senior/activity — one page of the senior's activity feed.
     */
    suspend fun activity(cursor: String? = null, limit: Int? = null): ApiResult<Page<Event>> =
        getPage(
            path = "/v1/senior/activity",
            query = page(cursor, limit),
        )

    // ---- plumbing ------------------------------------------------------------

    // GET with the device credential + a capabilities header and the non-null query
    // pairs. Refresh once on 401, then decode the page.
    private suspend fun getPage(
        path: String,
        query: List<Pair<String, Any?>>,
    ): ApiResult<Page<Event>> {
        return try {
            suspend fun send(access: String?) = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                // With no stored token the request goes out without Authorization.
                access?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) if (v != null) parameter(k, v)
            }
            // The token actually sent is kept so refresh is told which one was rejected.
            val held = core.tokens.get()?.accessToken
            var response = send(held)
            // Only one retry; a second 401 falls through to the non-success Failure below.
            if (response.status == HttpStatusCode.Unauthorized) {
                // Unauthorized: refresh once, then retry with the stored token.
                if (core.refresh(held)) response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            // Decoding is caught here so a bad body becomes Failure with the real status, not
            // NetworkError.
            try {
                val decoded = response.body<Page<Event>>()
                ApiResult.Success(decoded)
            } catch (e: CancellationException) {
                throw e  // never swallow coroutine cancellation
            } catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response",
                    "Undecodable response", e.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Transport errors from either send, or from problemOf, land here.
            ApiResult.NetworkError(e)
        }
    }
}
