package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SosEvent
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

class FamilyApi internal constructor(private val core: HttpCore) {

    /** A senior's SOS history, one page at a time, read with the family's bearer token. */
    public suspend fun sosHistory(
        seniorId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<SosEvent>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.sos(seniorId)
        val query = page(cursor, limit)
        return try {
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    this.method = method
                    // With no stored token the request goes out without an Authorization header.
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    // Only query parameters with a value are sent.
                    for ((key, value) in query) {
                        if (value != null) {
                            parameter(key, value)
                        }
                    }
                }

            // The token actually sent is kept so refresh is given the one the server rejected.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // An expired token is refreshed once and the request sent again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again after refresh; a second 401 is not retried and becomes a
                // Failure.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A body that fails to decode is a Failure carrying the HTTP status, not a
                // NetworkError.
                try {
                    ApiResult.Success(response.body<Page<SosEvent>>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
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
            // Any other exception, such as a transport error, becomes a NetworkError.
            ApiResult.NetworkError(e)
        }
    }

}
