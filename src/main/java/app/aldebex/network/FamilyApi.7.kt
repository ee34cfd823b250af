package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(private val core: HttpCore) {

    // Sends a zone to the server with the access token, refreshes the session
    // once on a 401, and turns the reply into an ApiResult.
    suspend fun createZone(
        seniorId: String,
        zone: SafeZoneUpsert,
        idempotencyKey: String?,
    ): ApiResult<SafeZone> {
        // Computed once outside send, so a retry after refresh carries the same Idempotency-Key
        // and the server can treat both posts as one request.
        val key = core.key(idempotencyKey)
        val path = ApiPaths.Family.zones(seniorId)
        suspend fun send(access: String?): HttpResponse = core.client.request {
            url(core.url(path)); method = HttpMethod.Post
            if (access != null) header(HttpHeaders.Authorization, "Bearer $access")
            if (key != null) header("Idempotency-Key", key)
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(zone)
        }
        return try {
            val access = core.tokens.get()?.accessToken
            var resp = send(access)
            // The stale token goes to refresh. If refresh fails, the original 401 falls through
            // and becomes a Failure.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(access)) resp = send(core.tokens.get()?.accessToken)
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                try {
                    ApiResult.Success(resp.body<SafeZone>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(resp.status.value, "client.bad_response", "Undecodable response", e.message)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
