package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorProfile
import app.aldebex.model.UpdateSeniorProfileRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class DeviceApi(private val core: HttpCore) {

    /**
     * Sends the senior's profile changes as a JSON PATCH with the stored access token.
     * On 401 the token is refreshed and the call is sent once more.
     */
    suspend fun updateMe(request: UpdateSeniorProfileRequest): ApiResult<SeniorProfile> {
        val method = HttpMethod.Patch
        val path = "/v1/senior/me"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // With no stored token the request goes out without Authorization.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Only one retry is made, and only when the refresh reports success; otherwise the
            // original 401 falls through to Failure below.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again because the refresh replaces the stored one.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SeniorProfile>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A success status with an undecodable body keeps its real status code and is
                    // reported as Failure, not NetworkError.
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
            throw e
        } catch (e: Exception) {
            // Send errors and errors raised by problemOf end up here.
            ApiResult.NetworkError(e)
        }
    }
}
