package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SosEvent
import io.ktor.client.call.body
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
import kotlin.coroutines.cancellation.CancellationException

class DeviceApi internal constructor(private val core: HttpCore) {

    // Resolves an SOS event. The request goes out with the stored access token;
    // when the server answers Unauthorized the token is refreshed once and the
    // request is sent again. The response is mapped to an ApiResult.
    suspend fun resolveSos(sosId: String, request: ResolveSosRequest): ApiResult<SosEvent> =
        try {
            val path = ApiPaths.Device.sosResolve(sosId)
            // Builds a fresh request on each call, so the retry carries the new token.
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            with(core) {
                val firstToken = tokens.get()?.accessToken
                var response = send(firstToken)
                // Retries at most once, and only when refresh returns true; a second Unauthorized
                // becomes a Failure. The rejected token is passed to refresh, and the resend
                // rereads the store.
                if (response.status == HttpStatusCode.Unauthorized && refresh(firstToken)) {
                    response = send(tokens.get()?.accessToken)
                }
                if (!response.status.isSuccess()) {
                    ApiResult.Failure(problemOf(response))
                } else {
                    try {
                        ApiResult.Success(response.body<SosEvent>())
                    } catch (e: CancellationException) {
                        // Without this, the inner catch would turn cancellation during body
                        // reading into a Failure.
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that does not decode as SosEvent still reports the real
                        // status.
                        ApiResult.Failure(
                            ProblemDetails.of(
                                status = response.status.value,
                                type = "client.bad_response",
                                title = "Undecodable response",
                                detail = e.message,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stops rather than being reported as NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

}
