package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.FamilyAuthResponse
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow

class AuthApi internal constructor(private val core: HttpCore) {

    val tokens: StateFlow<AuthTokens?> = core.tokens.flow

    /**
     * `POST /v1/auth/otp/verify`, sent without an access token. On success the
     * returned tokens are stored.
     */
    suspend fun verifyOtp(request: OtpVerifyRequest): ApiResult<FamilyAuthResponse> {
        val result: ApiResult<FamilyAuthResponse> = try {
            val response = core.client.request(core.url("/v1/auth/otp/verify")) {
                method = HttpMethod.Post
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<FamilyAuthResponse>())
                } catch (e: CancellationException) {
                    // Rethrown here too, so cancellation during body decoding does not become a
                    // "client.bad_response" Failure.
                    throw e
                } catch (e: Exception) {
                    // A successful status whose body cannot be decoded is reported as a client-side problem.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown first; otherwise
            // cancelling the coroutine would be reported as NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other thrown exception, including transport errors, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
        // Tokens are stored only on Success; a non-2xx status, an undecodable body or a network
        // error leaves the stored tokens unchanged.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

}
