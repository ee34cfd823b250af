package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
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

class DeviceApi(
    private val core: HttpCore,
) {

    /** The senior's safe zones. */
    suspend fun zones(): ApiResult<List<SafeZone>> =
        request(HttpMethod.Get, "/v1/senior/zones")

    // Sends the request, retries once after a token refresh when an authenticated call
    // is answered with Unauthorized, and decodes the response.
    private suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
    ): ApiResult<T> = try {
        // Keep the token that was sent, so refresh is told which token the server rejected.
        val firstToken = core.tokens.get()?.accessToken
        var response = send(method, path, query, firstToken)

        // Only one retry: a second Unauthorized falls through to Failure. Calls with auth = false
        // are never retried.
        if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            response = send(method, path, query, core.tokens.get()?.accessToken)
        }

        if (response.status.isSuccess()) {
            // Unit callers skip body decoding, so an empty success body still succeeds.
            if (T::class == Unit::class) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            } else {
                try {
                    ApiResult.Success(response.body<T>())
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so it must be rethrown before the
                    // generic catch below turns it into a decode failure.
                    throw e
                } catch (e: Exception) {
                    // Decoding failed: report a malformed response rather than a network error.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            type = "client.bad_response",
                            title = "Undecodable response",
                            detail = e.message,
                        ),
                    )
                }
            }
        } else {
            ApiResult.Failure(core.problemOf(response))
        }
    } catch (e: CancellationException) {
        // Never convert cancellation into a NetworkError — that would swallow a
        // cooperative cancellation and violate structured concurrency.
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    private suspend fun send(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>>,
        token: String?,
    ): HttpResponse = core.client.request(core.url(path)) {
        this.method = method
        // Without a token, the request goes out with no Authorization header.
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        header("X-Aldebex-Caps", "talk")
        for ((k, v) in query) {
            // Null values are dropped, so optional filters are left out of the query instead of
            // being sent.
            if (v != null) {
                parameter(k, v)
            }
        }
    }
}
