/*
 * Wraps the family endpoints as suspend calls that return ApiResult, each using a path built by
 * ApiPaths.Family. Most methods pass the method, path and optional body or idempotency key to
 * core.request and return its result unchanged. zones builds its request itself from core.client,
 * core.url and core.tokens, retries once through core.refresh after a 401, and turns status and
 * decoding failures into ProblemDetails on its own.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * REST client for the family endpoints. Every call has the same shape:
 * Bearer token, one transparent 401→refresh→retry, problem+json → [ProblemDetails].
 */
class FamilyApi internal constructor(private val core: HttpCore) {

    /** Accepts a linking invitation by its code. */
    suspend fun acceptInvitation(code: String): ApiResult<AcceptedLink> =
        core.request(HttpMethod.Post, ApiPaths.Family.ACCEPT, body = AcceptRequest(code))

    suspend fun listSeniors(): ApiResult<List<LinkedSenior>> =
        core.request(HttpMethod.Get, ApiPaths.Family.SENIORS)

    suspend fun removeSenior(seniorId: String): ApiResult<Unit> =
        core.request(HttpMethod.Delete, ApiPaths.Family.senior(seniorId))

    /**
     * Sent as a POST with no body, so the senior id travels only in the path.
     */
    suspend fun createInvitation(seniorId: String): ApiResult<InvitationCode> =
        core.request(HttpMethod.Post, ApiPaths.Family.invitations(seniorId))

    suspend fun snapshot(seniorId: String): ApiResult<ContextSnapshot> =
        core.request(HttpMethod.Get, ApiPaths.Family.snapshot(seniorId))

    suspend fun events(seniorId: String): ApiResult<List<RoutineEvent>> =
        core.request(HttpMethod.Get, ApiPaths.Family.events(seniorId))

    suspend fun metricsDaily(seniorId: String): ApiResult<List<DailyMetrics>> =
        core.request(HttpMethod.Get, ApiPaths.Family.metricsDaily(seniorId))

    /**
     * Sends the X-Aldebex-Caps header on both attempts, so any header added to the first request
     * must also be added to the retry or the two attempts will differ.
     */
    suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.zones(seniorId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // This token is later handed to core.refresh; when no tokens are stored, the request
            // goes out without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
            }
            // One retry with a fresh token after a 401.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read again after the refresh so that the retry carries the new token rather than
                // firstToken.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                }
            }
            // Every non-2xx status becomes a Failure built by core.problemOf, including a 401
            // whose refresh failed.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<List<SafeZone>>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body does not decode as a SafeZone list keeps its status, for
                    // example 200, together with the client.bad_response code and the decoder's
                    // message.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions thrown by the requests, the refresh or core.problemOf end up here as
            // NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    suspend fun createZone(
        seniorId: String,
        zone: SafeZoneUpsert,
        idempotencyKey: String? = null
    ): ApiResult<SafeZone> =
        core.request(HttpMethod.Post, ApiPaths.Family.zones(seniorId), body = zone, idempotencyKey = idempotencyKey)

    suspend fun place(seniorId: String): ApiResult<List<PlaceFix>> =
        core.request(HttpMethod.Get, ApiPaths.Family.place(seniorId))

    suspend fun placePings(seniorId: String): ApiResult<List<Ping>> =
        core.request(HttpMethod.Get, ApiPaths.Family.placePing(seniorId))

    suspend fun moods(seniorId: String): ApiResult<List<MoodEntry>> =
        core.request(HttpMethod.Get, ApiPaths.Family.moods(seniorId))

    suspend fun alerts(seniorId: String): ApiResult<List<Alert>> =
        core.request(HttpMethod.Get, ApiPaths.Family.alerts(seniorId))
}
