package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.LocationHistory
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

class FamilyApi(
    private val core: HttpCore,
) {

    /**
     * The senior's location history. A null bound is left out of the query.
     */
    suspend fun locationHistory(
        seniorId: String,
        since: Long? = null,
        until: Long? = null,
    ): ApiResult<LocationHistory> {
        val path = ApiPaths.Family.locationHistory(seniorId)
        val query = listOf("since" to since, "until" to until)
        return try {
            // Local builder so the retry sends an identical request with only the token changed; a
            // null token sends no Authorization header.
            suspend fun send(token: String?): HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Get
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

            // Kept so the refresh call is given the token that was rejected.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with the refreshed token after a 401.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<LocationHistory>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body cannot be decoded is reported as a Failure carrying the
                    // real status code, not as a NetworkError.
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
            // Any other exception here, including one from problemOf, is reported as a
            // NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
