package app.aldebex.network

import app.aldebex.model.PasswordChangeRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Password change call: it sends an authorised request, retries once after a
// token refresh when the server answers unauthorised, and maps the outcome to
// an ApiResult.
class AuthApi(private val core: HttpCore) {

    suspend fun changePassword(request: PasswordChangeRequest): ApiResult<Unit> {
        return try {
            val method = HttpMethod.Post
            val path = "/v1/auth/password/change"
            val query = emptyList<Pair<String, Any?>>()
            val token = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) parameter(key, value)
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status == HttpStatusCode.Unauthorized) {
                // Passes the rejected token so core.refresh can tell which token failed. Only one
                // retry is made; if refresh returns false, the original 401 falls through to
                // Failure.
                if (core.refresh(token)) {
                    // Re-read after refresh because the stored token has changed; if it is now
                    // null, the retry goes out without Authorization.
                    val fresh = core.tokens.get()?.accessToken
                    response = core.client.request(core.url(path)) {
                        this.method = method
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                        header("X-Aldebex-Caps", "talk")
                        for ((key, value) in query) {
                            if (value != null) parameter(key, value)
                        }
                        contentType(ContentType.Application.Json)
                        setBody(request)
                    }
                }
            }
            // Any non-2xx answer, including a second 401 after the retry, becomes Failure built
            // from the response.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                // Unit answers carry no body to decode
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
                } catch (faults: CancellationException) {
                    throw faults
                } catch (fault: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            fault.message,
                        )
                    )
                }
            }
        } catch (faults: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // NetworkError.
            throw faults
        } catch (fault: Exception) {
            // Any other exception, such as a connection error, is returned as a value rather than
            // thrown.
            ApiResult.NetworkError(fault)
        }
    }
}
