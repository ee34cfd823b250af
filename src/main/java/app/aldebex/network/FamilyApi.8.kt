package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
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

class FamilyApi(private val core: HttpCore) {

    // Sends the request with the stored access token, refreshes the tokens and retries once when
    // the server answers unauthorized, decodes the response body or maps a failure to
    // ProblemDetails, and maps a transport exception to NetworkError.

    /** Updates one safe zone of a senior. */
    suspend fun updateZone(seniorId: String, zoneId: String, zone: SafeZoneUpsert): ApiResult<SafeZone> {
        try {
            val method = HttpMethod.Put
            val path = ApiPaths.Family.zone(seniorId, zoneId)
            val auth = true
            val query = emptyList<Pair<String, Any?>>()

            // The request is rebuilt on each call, so a retry carries the refreshed token and the
            // same body.
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(zone)
                }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries at most once; if the retried request is also unauthorized, that second
            // response goes on to the failure path below.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                ApiResult.Success(response.body<SafeZone>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(
                        response.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

}
