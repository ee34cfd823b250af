package app.aldebex.network

import app.aldebex.model.ApiPaths
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi(private val core: HttpCore) {

    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> {
        val path = ApiPaths.Family.zone(seniorId, zoneId)

        // Builds a new request on each call so the retry carries the refreshed token; a null token
        // sends no Authorization header.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Delete
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A rejected token gets one refresh and one retry with the new token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // A second 401, or a 401 whose refresh fails, ends here as Failure.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
