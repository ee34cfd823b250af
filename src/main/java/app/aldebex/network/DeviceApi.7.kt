package app.aldebex.network

import app.aldebex.model.ApiPaths

import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class DeviceApi internal constructor(private val core: HttpCore) {

    /** Revokes the device link with the given id. */
    suspend fun revokeLink(linkId: String): ApiResult<Unit> {
        val method = HttpMethod.Delete
        val path = ApiPaths.Device.link(linkId)
        val query: List<Pair<String, Any?>> = emptyList()
        val retry = true

        // Builds and executes the request with the given access token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    // Null values are left out of the query.
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (retry && response.status == HttpStatusCode.Unauthorized) {
                // The token that got the 401 is passed to refresh. If refresh returns false, the
                // 401 response is kept and reported as a Failure.
                if (core.refresh(firstToken)) {
                    // Only one retry is made. A second 401 is not refreshed again.
                    response = send(core.tokens.get()?.accessToken)
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a
            // NetworkError by the catch below.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
