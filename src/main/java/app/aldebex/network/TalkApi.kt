package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.TalkAvailability
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class TalkApi(private val core: HttpCore) {
    // Sends an authorised GET, refreshes the token once when the server answers
    // unauthorised, and maps the outcome to an ApiResult.
    suspend fun availability(seniorId: String): ApiResult<TalkAvailability> {
        val path = ApiPaths.Talk.availability(seniorId)
        return try {
            // With no stored token, the request goes out without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
            }
            // Only one refresh per call. A second unauthorised answer falls through to Failure.
            // The rejected token is passed so the refresh can tell which token failed.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Get
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A success status with an undecodable body becomes a Failure carrying that
                // status, not a NetworkError.
                try {
                    ApiResult.Success(response.body<TalkAvailability>())
                } catch (decodeFailure: Exception) {
                    // Cancellation must reach the coroutine instead of becoming a Failure.
                    if (decodeFailure is CancellationException) throw decodeFailure
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            decodeFailure.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never reported as NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
