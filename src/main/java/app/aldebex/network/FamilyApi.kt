/*
 * Each public suspend method sends one HTTP request about a given senior through the shared
 * HttpCore and turns the reply into an ApiResult. The flow is the same in each: read the access
 * token from core.tokens, build and send the request, and on a 401 ask core.refresh once. After a
 * successful refresh the token is read again and the request is sent a second time. A non-2xx
 * status is mapped through core.problemOf, a 2xx body is decoded into the target type, and a
 * transport exception becomes NetworkError. FamilyApi keeps no state of its own, so the token
 * store inside core is the only state the calls share. The ackSos call routes through the generic
 * call/send pair, resolveSos through the private post extension, and events through fetch.
 */
package app.aldebex.network

import app.aldebex.model.AckSosRequest
import app.aldebex.model.ApiPaths
import app.aldebex.model.AuthTokens
import app.aldebex.model.Command
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.DeviceHealth
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.FamilyMessage
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationSummary
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaPurpose
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SosEvent
import app.aldebex.model.StatusSummary
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * REST client for the family endpoints (the member side; the seniorId is passed explicitly on
 * every call). Every call has the same shape: Bearer token, the talk capability header, one
 * transparent 401→refresh→retry, problem+json → [ProblemDetails].
 */
class FamilyApi internal constructor(private val core: HttpCore) {

    /** Status summary of the given senior. */
    suspend fun status(seniorId: String): ApiResult<StatusSummary> {
        // Only the path depends on the senior; with an empty query list, the parameter loop inside
        // send adds nothing to the URL.
        val path = ApiPaths.Family.status(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // A new builder is made for every attempt, so the retry carries the token read after the
        // refresh and not the rejected one; a null token leaves the Authorization header off
        // altogether.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = HttpMethod.Get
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
            // Runs the built statement on the shared client and returns the response; a transport
            // exception thrown here goes to the outer catch and becomes NetworkError.
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            // The token is read at call time from the shared store; if the store holds no tokens
            // or no access token, the first attempt goes out without Authorization.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and repeat the request with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The store is read again, not the old value reused, because a successful refresh
                // replaces the tokens there; if this second reply is also 401, it falls through to
                // problemOf as a Failure, with no further refresh.
                response = send(core.tokens.get()?.accessToken)
            }
            // Any non-2xx status ends up here, including a 401 whose refresh returned false; an
            // exception thrown by problemOf itself is caught by the outer handler and reported as
            // NetworkError.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<StatusSummary>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body cannot be decoded as StatusSummary becomes a Failure that
                    // keeps the real status: a 200 with a malformed body gives a problem with
                    // status 200, code client.bad_response and the decoder's message as detail.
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
            // Coroutine cancellation is rethrown here as well, so a cancellation raised while
            // sending or refreshing is never turned into a NetworkError.
            throw e
        } catch (e: Exception) {
            // Only exceptions from sending or from problemOf reach this point; the raw exception
            // is kept, because there is no server reply to describe.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Looks up the device health of a senior: sends an authorized request, retries once after
     * a token refresh on 401, and maps the reply to an ApiResult.
     */
    suspend fun health(seniorId: String): ApiResult<DeviceHealth> {
        // The method is held in a local and assigned inside the builder as this.method, which
        // names the builder's property and not this local.
        val method = HttpMethod.Get
        val path = ApiPaths.Family.health(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // This version passes the URL straight to client.request and sets the rest in the block;
        // each call of send still builds an independent request.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            // The rejected token is kept in firstToken so it can be handed to core.refresh below.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token after an authorization failure
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry reads the store after refresh has returned true; if the refreshed
                // store holds no access token, the retry goes out unauthenticated.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The body is decoded as DeviceHealth only after a 2xx status, so a decode
                    // failure is reported with that success status and not as a server error.
                    ApiResult.Success(response.body<DeviceHealth>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Connection and transport failures from either attempt end up here as NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Config of one senior the family can see. The request advertises the `"talk"` capability.
     * On 401 the token is refreshed once and the request is sent again.
     */
    suspend fun config(seniorId: String): ApiResult<SeniorConfigView> {
        // Same shape as health; only the path and the decoded type, SeniorConfigView, differ.
        val method = HttpMethod.Get
        val path = ApiPaths.Family.config(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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
            // Refresh is tried only for a 401, and it receives the token that was rejected; only a
            // true result leads to the second send, and a false one leaves the 401 reply to be
            // mapped below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // problemOf gets the final response, that is the retry's reply when a retry
                // happened, otherwise the first one.
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A 2xx body is decoded as SeniorConfigView; a mismatch is caught just below
                    // and reported as client.bad_response.
                    ApiResult.Success(response.body<SeniorConfigView>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Looks up a senior's current location. The request carries the stored access token;
     * when the server answers unauthorized, the token is refreshed and the request is sent
     * once more. The reply is turned into an [ApiResult].
     */
    public suspend fun location(seniorId: String): ApiResult<LocationSummary> {
        // Named httpMethod so that the builder line method = httpMethod assigns the builder's
        // property from a local with a different name.
        val httpMethod = HttpMethod.Get
        val path = ApiPaths.Family.location(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = httpMethod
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
            // A second 401 after a successful refresh is not retried again; it becomes a Failure
            // through problemOf.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The location reply is decoded only on 2xx; the inner try covers decoding
                    // alone, so transport errors still go to the outer catch.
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * The senior's location history. A null bound is left out of the query.
     */
    suspend fun locationHistory(
        seniorId: String,
        since: Long? = null,
        until: Long? = null,
    ): ApiResult<LocationHistory> {
        val path = ApiPaths.Family.locationHistory(seniorId)
        // Both bounds are always in the list, and the loop skips null values: since = 1000 with
        // until = null sends only since=1000, and both null sends no query at all.
        val query = listOf("since" to since, "until" to until)
        return try {
            // Declaring send inside the try changes nothing about error handling, since the local
            // function only captures path and query; exceptions are raised when it is called.
            suspend fun send(token: String?): HttpResponse = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // Long values are passed as is to parameter, which writes them into the URL query.
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with the refreshed token after a 401.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // A non-2xx reply, such as a rejected range, goes through problemOf; only a 2xx is
            // decoded as LocationHistory.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<LocationHistory>())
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Lists the senior's safe zones as a plain list, not a page, so no cursor or limit is
     * involved.
     */
    suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.zones(seniorId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            val firstToken = core.tokens.get()?.accessToken
            // The request is written out in full here and again for the retry; any header or
            // parameter change must be made in both blocks to keep the two attempts identical.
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
                // The token for the retry is read after refresh returned true, so it is the
                // refreshed value, or null if the store was cleared.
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
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reply is decoded as a JSON array of SafeZone; a body of any other shape
                    // fails here and becomes client.bad_response with the 2xx status.
                    ApiResult.Success(response.body<List<SafeZone>>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A transport failure on either the first attempt or the retry ends here.
            ApiResult.NetworkError(e)
        }
    }

    // Sends a zone to the server with the access token, refreshes the session
    // once on a 401, and turns the reply into an ApiResult.
    suspend fun createZone(
        seniorId: String,
        zone: SafeZoneUpsert,
        idempotencyKey: String?,
    ): ApiResult<SafeZone> {
        // The key is resolved once, before either attempt, so the retry after a 401 sends exactly
        // the same Idempotency-Key value; a null result means no Idempotency-Key header is sent.
        val key = core.key(idempotencyKey)
        val path = ApiPaths.Family.zones(seniorId)
        // POST with zone as a JSON body; send is called for each attempt and sets the same zone
        // object each time.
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
            // The whole refresh-and-retry sits on this one line; the retry reuses the key captured
            // above and the token read after refresh.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(access)) resp = send(core.tokens.get()?.accessToken)
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                try {
                    // A 2xx reply is expected to carry the stored zone, decoded as SafeZone.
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
            // Cancellation raised while sending or refreshing is rethrown unchanged.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // Sends the request with the stored access token, refreshes the tokens and retries once when
    // the server answers unauthorized, decodes the response body or maps a failure to
    // ProblemDetails, and maps a transport exception to NetworkError.

    /** Updates one safe zone of a senior. */
    suspend fun updateZone(seniorId: String, zoneId: String, zone: SafeZoneUpsert): ApiResult<SafeZone> {
        // The whole body, setup included, is inside one try, and results leave through explicit
        // returns and not as the value of the try.
        try {
            // PUT to the zone's own path; unlike createZone, no Idempotency-Key header is sent.
            val method = HttpMethod.Put
            val path = ApiPaths.Family.zone(seniorId, zoneId)
            val auth = true
            val query = emptyList<Pair<String, Any?>>()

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
                    // The JSON content type lets the client's content negotiation serialize zone
                    // as JSON for the request body.
                    contentType(ContentType.Application.Json)
                    setBody(zone)
                }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // auth is always true here, so this condition reduces to the same 401-and-refresh
            // check as in the other methods.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                // A non-success status returns at once, so the decode below runs only for 2xx
                // replies.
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
            // Reached for transport failures or an exception thrown by problemOf; the explicit
            // return is needed because this catch belongs to a try statement and not an
            // expression.
            return ApiResult.NetworkError(e)
        }
    }

    /**
     * Deletes one zone. Any 2xx yields Success(Unit) without reading the body, so this method has
     * no client.bad_response outcome.
     */
    suspend fun deleteZone(seniorId: String, zoneId: String): ApiResult<Unit> {
        val path = ApiPaths.Family.zone(seniorId, zoneId)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                // No body or content type is set for the DELETE, only the path, the auth header
                // and the caps header.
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
            // A 404 or any other non-2xx, including a 401 left after a failed refresh, becomes a
            // Failure through problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // The body of a 2xx reply is ignored; success is decided by the status alone.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // The events call fetches a senior's family events, attaching the access token
    // and retrying once after a refresh.
    /** The senior's events in the family feed. */
    suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Event>> {
        // An empty set becomes null, which the request builder skips, so no categories filter is
        // sent; otherwise the enum names are joined with commas and no spaces in the set's
        // iteration order, so two categories give NAME1,NAME2.
        val categoryParam = categories
            .takeIf { it.isNotEmpty() }
            ?.joinToString(",") { it.name }
        // The categories pair is appended after whatever page(cursor, limit) returns; fetch then
        // does the send, the one refresh and the decode into a Page of Event.
        return fetch<Event>(
            path = ApiPaths.Family.events(seniorId),
            query = page(cursor, limit) + ("categories" to categoryParam),
        )
    }

    /**
     * Inline with a reified T, so that body<Page<T>>() can see the concrete element type when it
     * decodes; each caller gets a Page of its own element type.
     */
    private suspend inline fun <reified T : Any> fetch(
        path: String,
        query: List<Pair<String, Any?>>,
    ): ApiResult<Page<T>> = try {
        // The whole token pair is read once; its access token is sent and later passed to refresh,
        // so refresh is told which token was rejected.
        val tokens = core.tokens.get()
        var response = core.client.request(core.url(path)) {
            method = HttpMethod.Get
            tokens?.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header("X-Aldebex-Caps", "talk")
            // Query pairs with a null value are skipped, so an absent filter or paging value adds
            // no parameter.
            query.forEach { (name, value) -> if (value != null) parameter(name, value) }
        }
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(tokens?.accessToken)) {
            response = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                // The retry reads the store again inside the builder, picking up whatever refresh
                // stored; a null access token omits the header.
                core.tokens.get()?.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                query.forEach { (name, value) -> if (value != null) parameter(name, value) }
            }
        }
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else try {
            // The page is decoded with T fixed by the caller; a 2xx body that does not fit Page<T>
            // becomes client.bad_response.
            ApiResult.Success(response.body<Page<T>>())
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
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any exception outside the decode step, including one thrown by problemOf, is returned as
        // NetworkError.
        ApiResult.NetworkError(e)
    }

    /** Issues a command; retries with the same idempotency key reuse the same intent. */
    suspend fun sendCommand(seniorId: String, request: CreateCommandRequest, idempotencyKey: String?): ApiResult<Command> {
        // Commands are created by POST to the same path that commands() lists with GET.
        val path = ApiPaths.Family.commands(seniorId)
        // Resolved once, before send is defined, so the first attempt and the retry after a 401
        // carry the identical Idempotency-Key; a null result sends no such header.
        val key = core.key(idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                // capability negotiation: this request composes a talk brief
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                // The request object is sent as the JSON body on each attempt.
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // a 401 gets one retry after a successful token refresh
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // A rejected command, for example a validation error, comes back as a Failure
                // built from the server's problem reply.
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The created command is decoded from the 2xx body.
                    ApiResult.Success(response.body<Command>())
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Fetches a single command of a senior. Sends an authenticated GET, retries once
     * after a token refresh on 401, and maps the outcome to an ApiResult.
     */
    suspend fun command(seniorId: String, commandId: String): ApiResult<Command> {
        val method = HttpMethod.Get
        // The path names one command under the senior; both attempts use it unchanged.
        val path = ApiPaths.Family.command(seniorId, commandId)
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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
            // On 401, refresh the tokens once and repeat the request with the new access token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Command::class == Unit::class) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as Command)
            } else {
                try {
                    // A 2xx reply is decoded as a single Command; a decode error keeps the HTTP
                    // status in the problem.
                    ApiResult.Success(response.body<Command>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** Lists a senior's commands, cursor-paged. */
    suspend fun commands(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<Command>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.commands(seniorId)
        // Entries returned by page(cursor, limit) whose value is null are skipped by the loop in
        // send.
        val query = page(cursor, limit)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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
            // On 401, refresh the token once and retry with the new one
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A 2xx body is decoded as one page of commands; the next cursor, if any,
                    // comes from that page.
                    ApiResult.Success(response.body<Page<Command>>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Cancels a command. On a 401 the access token is refreshed once and the
     * request is sent again; the reply is decoded into an [ApiResult].
     */
    suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> {
        // POST to the cancel path with no body or content type; the path alone names the action.
        val method = HttpMethod.Post
        val path = ApiPaths.Family.commandCancel(seniorId, commandId)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // If the refresh fails, the original 401 reply is kept and mapped to a Failure below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A successful cancel returns the command, decoded from the reply body.
                    ApiResult.Success(response.body<Command>())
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** POST to the senior's proposals path. The Idempotency-Key is stamped here. */
    suspend fun propose(
        seniorId: String,
        request: CreateProposalRequest,
        idempotencyKey: String?,
    ): ApiResult<Proposal> {
        val path = ApiPaths.Family.proposals(seniorId)
        // create-once: the Idempotency-Key is derived from the caller's key.
        val key = core.key(idempotencyKey)
        // Built as an HttpRequestBuilder and run as an HttpStatement, as in status; each call
        // produces a fresh request and response.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                // create-once: the same key is sent on every retry of this request.
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Both attempts go through this statement, with the same key and body and only the
            // token differing.
            return HttpStatement(builder, core.client).execute()
        }
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // The branches here come in the opposite order to the other methods, success first,
            // but the three outcomes are the same.
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value, "client.bad_response", "Undecodable response", e.message,
                        ),
                    )
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    suspend fun proposals(
        seniorId: String,
        status: ProposalStatus?,
    ): ApiResult<List<Proposal>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.proposals(seniorId)
        // status?.name sends the enum constant name; a null status leaves a null value that the
        // loop drops, so no status filter is sent.
        val query = listOf("status" to status?.name)

        // doIt plays the same role as send elsewhere: one independent attempt for the given token.
        suspend fun doIt(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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
            var response = doIt(firstToken)
            // A rejected access token gets one refresh and one retry with the new token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = doIt(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reply is decoded as a plain list of Proposal, not a page, so no cursor
                    // is available.
                    ApiResult.Success(response.body<List<Proposal>>())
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Fetches one proposal of a senior. The Bearer token is attached; on 401 the tokens are
     * refreshed once and the request is retried.
     */
    public suspend fun proposal(
        seniorId: String,
        proposalId: String,
    ): ApiResult<Proposal> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.proposal(seniorId, proposalId)
        val auth = true
        val query = emptyList<Pair<String, Any?>>()
        try {
            // The token pair is kept in a typed local before its access token is taken out; a null
            // pair or a null token means no Authorization header on the first attempt.
            val tokens: AuthTokens? = core.tokens.get()
            val firstToken = tokens?.accessToken
            // The request is written out here and again in the retry block; both must stay in step
            // for the retry to repeat the same call.
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }
            // Refresh once on 401 and retry with the new access token
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read after refresh returned true, so the retry carries the refreshed token.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) {
                            parameter(k, v)
                        }
                    }
                }
            }
            if (!response.status.isSuccess()) {
                // Explicit returns are used because this try is a statement; a non-2xx reply
                // leaves here before any decoding.
                return ApiResult.Failure(core.problemOf(response))
            }
            if (Proposal::class == Unit::class) {
                return ApiResult.Success(Unit as Proposal)
            }
            return try {
                // A 2xx reply is decoded as a single Proposal.
                ApiResult.Success(response.body<Proposal>())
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }

    /**
     * Cancels a [Proposal] for a senior. On 401 the token is refreshed once and
     * the request is retried; the response is mapped to an [ApiResult].
     */
    suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        val method = HttpMethod.Post
        val path = ApiPaths.Family.proposalCancel(seniorId, proposalId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    // POST to the cancel path with an empty query and no body.
                    this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized) {
                // The refresh result is held in refreshed; false leaves the 401 reply in place,
                // and problemOf turns it into a Failure.
                val refreshed = core.refresh(firstToken)
                if (refreshed) response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The cancelled proposal is decoded from the 2xx reply.
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** Posts [request] to the senior's messages; on 401 refreshes the token and sends once more. */
    suspend fun sendMessage(
        seniorId: String,
        request: SendMessageRequest,
        idempotencyKey: String? = null,
    ): ApiResult<FamilyMessage> {
        val path = ApiPaths.Family.messages(seniorId)
        // The key comes from a helper that takes core as an argument; it is computed once, so the
        // first attempt and the retry send the same value, and null means no header.
        val key = key(core, idempotencyKey)
        // prepareRequest builds a statement from the block, and execute() runs it and returns the
        // response for this attempt.
        suspend fun send(token: String?) = core.client.prepareRequest {
            url(core.url(path))
            method = HttpMethod.Post
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (key != null) header("Idempotency-Key", key)
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }.execute()
        return try {
            // token is a var so that it can be overwritten with the value read after refresh and
            // used for the retry.
            var token = core.tokens.get()?.accessToken
            var response = send(token)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                token = core.tokens.get()?.accessToken
                response = send(token)
            }
            // Written as a single if-else expression; the failure branch is used for any non-2xx
            // final reply.
            if (!response.status.isSuccess()) ApiResult.Failure(core.problemOf(response))
            else ApiResult.Success(
                try {
                    response.body<FamilyMessage>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // This return leaves sendMessage straight from inside the argument to Success,
                    // so a decode error yields a Failure and no Success is ever built.
                    return ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
                    )
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // Family message list request: it sends the call with the stored token,
    // refreshes the token once on a 401, and decodes the page or the problem returned.
    suspend fun messages(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<FamilyMessage>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.messages(seniorId)
        // Entries from page(cursor, limit) that have a null value are dropped by the loop in send.
        val query = page(cursor, limit)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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
            // One retry with the refreshed token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A 2xx body is decoded as a page of FamilyMessage; any other shape becomes
                    // client.bad_response.
                    ApiResult.Success(response.body<Page<FamilyMessage>>())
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
            ApiResult.NetworkError(e)
        }
    }

    /** A senior's SOS history, one page at a time, read with the family's bearer token. */
    public suspend fun sosHistory(
        seniorId: String,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<SosEvent>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.sos(seniorId)
        // The paging pairs are the whole query; there is no filter beyond them.
        val query = page(cursor, limit)
        return try {
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    this.method = method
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

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // An expired token is refreshed once and the request sent again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry goes out only when refresh returned true; otherwise the 401 becomes a
                // Failure.
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Each page holds SosEvent entries; decoding happens only for 2xx replies.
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
            ApiResult.NetworkError(e)
        }
    }

    // The acknowledge-SOS call. It builds the request with the stored access token, retries
    // once after a token refresh when the server answers Unauthorized, and maps the response
    // to an ApiResult.
    public suspend fun ackSos(
        seniorId: String,
        sosId: String,
        request: AckSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> = call(HttpMethod.Post, ApiPaths.Family.sosAck(seniorId, sosId), request, idempotencyKey = idempotencyKey)

    /**
     * The generic form of the request cycle: T is the decoded reply type and B the body type, both
     * reified so that decoding and serialization see concrete types.
     */
    private suspend inline fun <reified T : Any, reified B> call(
        method: HttpMethod,
        path: String,
        body: B,
        query: List<Pair<String, Any?>> = emptyList(),
        idempotencyKey: String? = null,
        requireAuth: Boolean = true,
    ): ApiResult<T> {
        // Resolved once before the first attempt, so a retry after a 401 resends the identical
        // Idempotency-Key.
        val key = core.key(idempotencyKey)

        return try {
            // With requireAuth false, no token is read or sent and the 401 branch below is
            // skipped, so such a call never triggers a refresh.
            val token = if (requireAuth) core.tokens.get()?.accessToken else null
            var response = send(method, path, token, key, query, body)
            // The retry passes the same method, path, key, query and body; only the token is read
            // again after the refresh.
            if (requireAuth && response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                response = send(method, path, core.tokens.get()?.accessToken, key, query, body)
            }
            when {
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                // When T is Unit the body is never read and Success(Unit) is returned; for ackSos
                // T is SosEvent, so the body is decoded.
                @Suppress("UNCHECKED_CAST")
                T::class == Unit::class -> ApiResult.Success(Unit as T)
                else -> try {
                    // Decoding uses the reified T; a mismatch falls to the catch below with the
                    // response's status.
                    ApiResult.Success(response.body<T>())
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            code = "client.bad_response",
                            title = "Undecodable response",
                            detail = e.message,
                        ),
                    )
                }
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // On the JVM, kotlin.coroutines.cancellation.CancellationException is an alias of the
            // java.util.concurrent class imported above, so this catches the same cancellations as
            // the other methods.
            throw e
        } catch (e: Exception) {
            // A failure while sending either attempt, or inside problemOf, is returned as
            // NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Builds and runs one attempt for call. It always sets a JSON content type and a body, so it
     * serves body-carrying requests such as the SOS acknowledgement.
     */
    private suspend inline fun <reified B> send(
        method: HttpMethod,
        path: String,
        token: String?,
        key: String?,
        query: List<Pair<String, Any?>>,
        body: B,
    ): HttpResponse = core.client.request {
        url(core.url(path))
        this.method = method
        // A null token, as with requireAuth false, sends no Authorization header.
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        if (key != null) header("Idempotency-Key", key)
        // Every call advertises the client's capabilities.
        header("X-Aldebex-Caps", "talk")
        // Query pairs with null values are dropped; call's default empty list adds none.
        query.forEach { (name, value) -> if (value != null) parameter(name, value) }
        contentType(ContentType.Application.Json)
        // Ktor's setBody is inline and captures the static type of its argument for serialization,
        // which is why B is reified here.
        setBody(body)
    }

    // SOS resolution call: it sends the request, retries once after a token refresh
    // when the server answers unauthorized, and decodes the reply into an ApiResult.
    private suspend inline fun <reified T : Any> HttpClient.post(
        path: String,
        key: String?,
        query: List<Pair<String, Any?>>,
        body: T,
        token: String?,
    ): HttpResponse = request {
        // Although declared on HttpClient, this member extension reads core from the enclosing
        // FamilyApi to build the full URL; the method is always POST.
        url(core.url(path))
        method = HttpMethod.Post
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        // The key is whatever the caller resolved; resolveSos passes the same value to both
        // attempts.
        if (key != null) header("Idempotency-Key", key)
        header("X-Aldebex-Caps", "talk")
        for ((k, v) in query) if (v != null) parameter(k, v)
        contentType(ContentType.Application.Json)
        // The body is set on each attempt, so the retry sends the same request object again.
        setBody(body)
    }

    /**
     * Resolves an SOS event by POSTing request to the resolve path with an optional
     * Idempotency-Key, going through the post extension above and not through call.
     */
    suspend fun resolveSos(
        seniorId: String,
        sosId: String,
        request: ResolveSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> {
        val path = ApiPaths.Family.sosResolve(seniorId, sosId)
        // The key is computed once with the helper that takes core, so the retry carries the same
        // key.
        val key = key(core, idempotencyKey)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            // The first attempt uses the token read just above; the query list is empty, so no
            // parameters are added.
            var response = core.client.post(
                path = path,
                key = key,
                query = emptyList(),
                body = request,
                token = firstToken,
            )
            // A rejected token is refreshed once and the call repeated with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry repeats the same path, key and body with the token read after refresh.
                response = core.client.post(
                    path = path,
                    key = key,
                    query = emptyList(),
                    body = request,
                    token = core.tokens.get()?.accessToken,
                )
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The resolved SOS event is decoded from the 2xx reply.
                    ApiResult.Success(response.body<SosEvent>())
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
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Cursor page through a senior's media, optionally filtered by [purpose].
     * Sends an authorised GET with the Talk capability and a Bearer token (if signed in); on a
     * `401` refreshes the token pair once and retries; then decodes the page or maps the
     * `ProblemDetails`.
     */
    suspend fun media(
        seniorId: String,
        purpose: MediaPurpose? = null,
        cursor: String? = null,
        limit: Int? = null,
    ): ApiResult<Page<MediaMeta>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.media(seniorId)
        // The purpose pair is appended after the paging pairs; a null purpose gives a null value
        // that is skipped, while a set purpose is sent as its enum constant name.
        val query = page(cursor, limit) + ("purpose" to purpose?.name)

        suspend fun sendWith(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
                // Only parameters with a value are sent.
                for ((name, value) in query) {
                    if (value != null) parameter(name, value)
                }
            }

        return try {
            val sentToken = core.tokens.get()?.accessToken
            var response = sendWith(sentToken)
            // The nested ifs behave like the combined condition elsewhere: a retry happens only
            // for a 401 followed by a successful refresh.
            if (response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(sentToken)) {
                    response = sendWith(core.tokens.get()?.accessToken)
                }
            }
            // A non-2xx reply returns at once; otherwise the try below becomes the value of the
            // outer try.
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            try {
                // A 2xx body is decoded as a page of MediaMeta; a decode error keeps the response
                // status in the problem.
                ApiResult.Success(response.body<Page<MediaMeta>>())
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Transport failures from either attempt are returned as NetworkError with the
            // original exception.
            ApiResult.NetworkError(e)
        }
    }

}
