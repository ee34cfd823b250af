/*
 * Fetches the senior link list over HTTP and folds the response or thrown exception into an
 * ApiResult. links builds one request closure and sends it; on a 401 it asks the shared HttpCore
 * to refresh, re-reads the token and sends again. decode sorts the final response into a
 * problem-details failure, a Unit success, a decoded success or a bad-response failure.
 */
package app.aldebex.network

import app.aldebex.model.Link
import app.aldebex.model.LinkStatus
import app.aldebex.model.ProblemDetails
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Ktor client for the device endpoints. Authed calls send the bearer token, refresh once on 401,
 * then map failures to [ApiResult]. Transport/codec failures become [ApiResult.NetworkError] so
 * the caller never has to catch. A null accessToken is sent with no Authorization header.
 */
class DeviceApi(
    private val platform: Platform,
    private val tokens: DeviceTokens,
    private val baseUrl: String? = null,
    private val client: HttpClient = defaultClient(),
) {
    private val core = HttpCore(platform, baseUrl, tokens, client)


    /** GET /v1/senior/links with an optional ?status filter. Retries once after a token refresh on 401. */
    suspend fun links(status: LinkStatus? = null): ApiResult<List<Link>> {
        return try {
            // A null status gives a null value, which the loop in send skips, so no status
            // parameter is sent.
            val query = listOf("status" to status?.name)
            val path = "/v1/senior/links"
            var token = core.tokens.get()?.accessToken
            val client = core.client
            val url = core.url(path)
            // Local closure so the retry repeats the same URL, headers and query with only the
            // token changed.
            suspend fun send(t: String?): HttpResponse = client.get {
                url(url)
                t?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                // Capability negotiation header.
                header("X-Aldebex-Caps", "talk")
                for ((name, value) in query) value?.let { parameter(name, it) }
            }
            var res = send(token)
            // The retry happens only when refresh returns true; a second 401 goes on to decode as
            // a Failure.
            if (res.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                res = send(token)
            }
            return decode(res)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

    private suspend inline fun <reified T> decode(res: HttpResponse): ApiResult<T> {
        return try {
            if (!res.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(res))
            } else if (T::class == Unit::class) {
                ApiResult.Success(Unit as T)
            } else {
                try {
                    ApiResult.Success(res.body<T>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that will not decode, such as a 200 with malformed JSON for
                    // List<Link>, becomes a Failure carrying 200 and the decoder's message.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            res.status.value,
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
            // Reached when code outside the inner body decode throws, such as problemOf.
            ApiResult.NetworkError(e)
        }
    }

}
