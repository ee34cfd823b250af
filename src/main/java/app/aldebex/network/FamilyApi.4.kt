package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.LocationSummary
import app.aldebex.model.ProblemDetails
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

public class FamilyApi(
    private val core: HttpCore,
) {
    /**
     * Looks up a senior's current location. The request carries the stored access token;
     * when the server answers unauthorized, the token is refreshed and the request is sent
     * once more. The reply is turned into an [ApiResult].
     */
    public suspend fun location(seniorId: String): ApiResult<LocationSummary> {
        val httpMethod = HttpMethod.Get
        val path = ApiPaths.Family.location(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // A local function, so the retry rebuilds the whole request with the refreshed token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = httpMethod
                // With no stored token, the request goes out without an Authorization header.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Only one retry is made; if refresh returns false or the retry also gets 401, that
            // 401 reply becomes a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A body that fails to decode becomes a Failure carrying the success status code,
                // not a NetworkError.
                try {
                    ApiResult.Success(response.body<LocationSummary>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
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
            // Any other error from sending, refreshing or reading the error body becomes a
            // NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
