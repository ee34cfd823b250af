package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SetupPackSummary
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

// Endpoints for the signed-in user, sent through the shared [HttpCore].
class MeApi internal constructor(
    private val core: HttpCore,
) {
    suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> =
        request<List<SetupPackSummary>>(HttpMethod.Get, "/v1/setup-packs")

    /**
     * Runs one request with a single 401 → refresh → retry. Any other failure degrades to a
     * typed [ApiResult] — only CancellationException escapes.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
    ): ApiResult<T> = try {
        var sentToken = core.tokens.get()?.accessToken
        var response = send(method, path, sentToken, query)
        // Only a 401 on an authenticated call is retried, and only when refresh reports success
        // with the token that was sent. A second 401 falls through to Failure, so this never
        // loops.
        if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(sentToken)) {
            // Refreshed: retry exactly once with the rotated token.
            sentToken = core.tokens.get()?.accessToken
            response = send(method, path, sentToken, query)
        }
        if (response.status.isSuccess()) {
            // Unit skips body decoding, so an empty success body such as a 204 still succeeds.
            if (T::class == Unit::class) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            } else {
                try {
                    ApiResult.Success(response.body<T>())
                } catch (cancel: CancellationException) {
                    // CancellationException is an Exception, so it must be rethrown before the
                    // generic catch turns cancellation into a result.
                    throw cancel
                } catch (decode: Exception) {
                    // A body that fails to decode is reported under the success status it arrived
                    // with.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            code = "client.bad_response",
                            title = "Undecodable response",
                            detail = decode.message,
                        ),
                    )
                }
            }
        } else {
            ApiResult.Failure(core.problemOf(response))
        }
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        ApiResult.NetworkError(failure)
    }

    // Every request announces the talk capability; the bearer token is added when present.
    private suspend inline fun send(
        method: HttpMethod,
        path: String,
        accessToken: String?,
        query: List<Pair<String, Any?>>,
    ): HttpResponse = core.client.request(core.url(path)) {
        this.method = method
        if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
        header("X-Aldebex-Caps", "talk")
        // Null values are left out instead of being sent as the text "null".
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
    }
}
