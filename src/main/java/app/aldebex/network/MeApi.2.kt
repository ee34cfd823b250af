package app.aldebex.network

import app.aldebex.model.FamilyUser
import app.aldebex.model.ProblemDetails
import app.aldebex.model.UpdateMeRequest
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
import kotlinx.coroutines.CancellationException

/** The resource seams. Each takes the [HttpCore] (token + refresh + client) and owns only its paths. */

class MeApi(private val core: HttpCore) {

    suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        try {
            suspend fun send(token: String?): HttpResponse = core.client.request(core.url("/v1/me")) {
                method = HttpMethod.Patch
                // With no stored token, the request goes out without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Kept so refresh is given the token that was actually sent.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and resend with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Re-read the store rather than reuse firstToken, so the retry uses whatever
                // refresh saved.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                ApiResult.Success(response.body<FamilyUser>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }
}
