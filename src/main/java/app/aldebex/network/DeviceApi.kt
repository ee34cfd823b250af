/*
 * Wraps the senior device's endpoints under /v1/senior, plus the setup-pack lookups, as suspend
 * calls that return an ApiResult instead of throwing. Each call reads the stored access token from
 * core.tokens and sends the request. When a token exists it adds a Bearer header, and it always
 * adds X-Aldebex-Caps: talk. On a 401 it passes the rejected token to core.refresh and resends
 * once with the newly stored token, but only when that returns true. A final non-2xx status
 * becomes Failure through core.problemOf, an undecodable 2xx body becomes Failure with code
 * client.bad_response, and other exceptions become NetworkError. The calls written out here always
 * rethrow CancellationException, and those returning Unit read no body.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationUpload
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.ProposalStatus
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorProfile
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackClaimResponse
import app.aldebex.model.SetupPackPreview
import app.aldebex.model.SosEvent
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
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
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf

/**
 * The senior device's calls, built on the shared [core] (client, token store, URL building and
 * problem decoding). Responses are wrapped into [ApiResult]: success on 2xx,
 * [ApiResult.Failure] on an error status or an undecodable body, or
 * [ApiResult.NetworkError] when the request threw.
 */
class DeviceApi internal constructor(private val core: HttpCore) {

    /**
     * Loads the signed-in senior's profile — [SeniorProfile]. Requires auth.
     */
    suspend fun me(): ApiResult<SeniorProfile> {
        // These fixed locals are captured by the nested send, so the first attempt and the retry
        // are built from exactly the same method, path and query.
        val method = HttpMethod.Get
        val path = "/v1/senior/me"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // Builds a new request each time it is called, and the token is its only input. Passing
        // null leaves out the Authorization header, so with an empty token store the request still
        // goes out, just without credentials.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // The query is empty here, so this loop adds nothing. A pair whose value is null
                // would be skipped rather than added.
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            // The token is held in a local so that core.refresh receives the exact token the
            // server rejected, not whatever the store holds after the first response.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The store is read again after a successful refresh. The second response is used
                // whatever its status, so a second 401 ends in core.problemOf as a Failure, with
                // no further retry.
                response = send(core.tokens.get()?.accessToken)
            }
            // Example: a 404 reply is handed to core.problemOf and returned as Failure. A 200 with
            // malformed JSON falls through to the decode branch and becomes Failure with status
            // 200 and code client.bad_response.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (SeniorProfile::class == Unit::class) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as SeniorProfile)
            } else {
                try {
                    // Decoding has its own try, so a serializer exception is reported as a bad
                    // response that carries the HTTP status, instead of reaching the outer catch
                    // as a NetworkError.
                    ApiResult.Success(response.body<SeniorProfile>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // ProblemDetails.of is given the status, the code, the title and the exception
                    // message as the detail, in that order.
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
            // Cancellation is rethrown before the generic Exception catch. Otherwise a cancelled
            // coroutine would come back as a NetworkError value instead of propagating to the
            // caller's scope.
            throw e
        } catch (e: Exception) {
            // Exceptions thrown while sending, refreshing or reading the error body, such as
            // connection errors, end up here.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Sends the senior's profile changes as a JSON PATCH with the stored access token.
     * On 401 the token is refreshed and the call is sent once more.
     */
    suspend fun updateMe(request: UpdateSeniorProfileRequest): ApiResult<SeniorProfile> {
        // This is a PATCH to the same path that me() reads. The reply is decoded as the updated
        // SeniorProfile.
        val method = HttpMethod.Patch
        val path = "/v1/senior/me"
        val auth = true
        val query = emptyList<Pair<String, Any?>>()

        // The nested send is rebuilt for the retry but always attaches the same request object, so
        // both attempts carry an identical body.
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
                // The JSON content type is set before setBody, so the body is sent as JSON.
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            // The token read before the first send is the one passed to core.refresh if the server
            // answers 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            // Any status outside 2xx, including a 401 left over after a failed refresh, takes this
            // branch.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The reply body must decode into SeniorProfile; a 2xx with an empty or
                    // mismatched body becomes client.bad_response.
                    ApiResult.Success(response.body<SeniorProfile>())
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

    // Each of these calls is a single core.request against a /v1/senior path and hands back its
    // ApiResult as is.
    suspend fun createLinkCode(): ApiResult<LinkCode> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/link-codes",
    )

    // A null status leaves the filter out of the query.
    suspend fun links(status: LinkStatus? = null): ApiResult<List<Link>> = core.request(
        method = HttpMethod.Get,
        path = "/v1/senior/links",
        query = listOf("status" to status),
    )

    /**
     * A POST with no body and a Unit result, so the caller learns only whether it succeeded or
     * failed.
     */
    suspend fun revoke(): ApiResult<Unit> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/revoke",
    )

    /**
     * Sends the link decision as a JSON body; on success → the updated link.
     * The bearer is added when a token is stored; 401 → one refresh + retry.
     * An undecodable response → `client.bad_response`, a network error → [ApiResult.NetworkError].
     */
    suspend fun decideLink(
        linkId: String,
        request: LinkDecisionRequest,
    ): ApiResult<Link> {
        // ApiPaths.Device.linkDecision places the link id into the path. Headers and body are
        // built in sendDecision for each attempt.
        val path = ApiPaths.Device.linkDecision(linkId)
        return try {
            val token = core.tokens.get()?.accessToken
            // token holds the credential that was sent, and it is also the value core.refresh
            // receives on a 401.
            var response = sendDecision(path, request, token)
            // 401 → one token swap and retry.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                // The same decision object is sent again, so the retry repeats the first request
                // with only the token changed.
                response = sendDecision(path, request, core.tokens.get()?.accessToken)
            }
            // This early return skips the decode try. Because it is still inside the outer try, an
            // exception raised by problemOf becomes NetworkError.
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            try {
                // Decodes the updated link. A decoding exception is kept apart from the network
                // catch below.
                ApiResult.Success(response.body<Link>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(
                    response.status.value,
                    "client.bad_response",
                    "Undecodable response",
                    e.message,
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** One send of the decision request with the given token. */
    private suspend fun sendDecision(
        path: String,
        request: LinkDecisionRequest,
        token: String?,
    ): HttpResponse = core.client.request {
        // The URL is set inside the builder rather than passed to request. The result is the same
        // kind of request as in the other calls.
        url(core.url(path))
        // The method is always POST, and the body is the caller's LinkDecisionRequest.
        method = HttpMethod.Post
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // Capability header: "talk".
        header("X-Aldebex-Caps", "talk")
        // JSON content type first, then the body, matching every other call in the class that
        // sends a payload.
        contentType(ContentType.Application.Json)
        setBody(request)
    }

    /**
     * Update the grants of an existing link. On an unauthorized answer the
     * access token is refreshed once and the request is sent again.
     */
    suspend fun updateGrants(linkId: String, request: UpdateGrantsRequest): ApiResult<Link> {
        // ApiPaths.Device.linkGrants builds the path from the link id, and the PUT replaces the
        // grants with the request's contents.
        val path = ApiPaths.Device.linkGrants(linkId)
        return try {
            // Builds and sends the PUT, with a bearer header when a token is known.
            suspend fun rb(token: String?): HttpResponse {
                // Each attempt gets a new HttpRequestBuilder, which HttpStatement executes on
                // core.client. This is the same as calling client.request with this builder.
                val builder = HttpRequestBuilder().apply {
                    url(core.url(path))
                    method = HttpMethod.Put
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                return HttpStatement(builder, core.client).execute()
            }
            // sent is kept so that core.refresh is told which token was rejected.
            val sent = core.tokens.get()?.accessToken
            var res = rb(sent)
            // The retry happens only when refresh reports success. Otherwise the 401 response
            // flows on to the failure check below.
            if (res.status == HttpStatusCode.Unauthorized && core.refresh(sent)) {
                res = rb(core.tokens.get()?.accessToken)
            }
            // This early return on a non-2xx status leaves the decode block for successful replies
            // only.
            if (!res.status.isSuccess()) return ApiResult.Failure(core.problemOf(res))
            // A body that cannot be decoded becomes a failure instead of a network error.
            try {
                ApiResult.Success(res.body<Link>())
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(
                        res.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message
                    )
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Exception) {
            ApiResult.NetworkError(t)
        }
    }

    /** Revokes the device link with the given id. */
    suspend fun revokeLink(linkId: String): ApiResult<Unit> {
        // A DELETE on the link's own path. The retry flag is fixed at true, so a 401 is always
        // followed by a refresh attempt.
        val method = HttpMethod.Delete
        val path = ApiPaths.Device.link(linkId)
        val query: List<Pair<String, Any?>> = emptyList()
        val retry = true

        // Builds and executes the request with the given access token.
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
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and retry with the new access token.
            if (retry && response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(firstToken)) {
                    response = send(core.tokens.get()?.accessToken)
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // No body is read on success, so any 2xx status, such as 204, yields
                // Success(Unit).
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Preview a setup-pack code with a read-only GET request.
     */
    suspend fun previewSetupPack(code: String): ApiResult<SetupPackPreview> {
        // The path comes from ApiPaths.SetupPacks, not from the device paths. The code is the only
        // input to the request.
        val path = ApiPaths.SetupPacks.byCode(code)

        // Only the method and headers are set, so this is a GET with no query and no body.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, retry once with the new token if the refresh succeeded.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decodes the preview. A 2xx whose body does not match SetupPackPreview is
                    // reported as client.bad_response with that status.
                    ApiResult.Success(response.body<SetupPackPreview>())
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
     * Claims a setup pack. Sends `Authorization` (when a token is stored), `Idempotency-Key`
     * (when one is available) and the `X-Aldebex-Caps: talk` header with a JSON body.
     * On 401 the token is refreshed once and the request is sent again.
     */
    suspend fun claimSetupPack(
        code: String,
        request: SetupPackClaimRequest,
        idempotencyKey: String?,
    ): ApiResult<SetupPackClaimResponse> {
        val path = ApiPaths.SetupPacks.claim(code)
        // The key is computed once, before send is defined, so the first attempt and the retry
        // carry the same Idempotency-Key value. When core.key yields null the header is left out.
        val key = core.key(idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                // The let blocks run only for non-null values, so a missing token or key simply
                // omits its header.
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry resends the same body under the same idempotency key, with only the
                // Authorization header changed.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decodes the claim result. A decoding exception becomes Failure while keeping
                    // the server's 2xx status.
                    ApiResult.Success(response.body<SetupPackClaimResponse>())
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

    // ---------- Senior config (authenticated, with one refresh + retry on 401) ----------

    /** GET /v1/senior/config. Sends X-Aldebex-Caps. Retries once after a token refresh on 401. */
    suspend fun config(): ApiResult<SeniorConfig> {
        // A GET of the current senior configuration. The method, path and empty query are captured
        // by the nested send.
        val method = HttpMethod.Get
        val path = "/v1/senior/config"
        val query = emptyList<Pair<String, Any?>>()

        // Builds and executes the request, with a bearer header when a token is given.
        suspend fun send(token: String?): HttpResponse {
            // The builder is filled step by step instead of through a lambda. The resulting
            // request matches the other GET calls.
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            // Executes the finished builder on core.client; send is called again for the retry, so
            // each attempt has its own builder.
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // bodyNullable with explicit type info may return null. The cast to the
                    // non-null SeniorConfig then throws, and that exception is caught below.
                    // Example: a 200 whose body decodes to null gives Failure(200,
                    // client.bad_response).
                    val config = response.call.bodyNullable(typeInfo<SeniorConfig>()) as SeniorConfig
                    ApiResult.Success(config)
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
     * Sends the senior configuration as JSON with the bearer token. On a 401 the token
     * is refreshed once and the request is retried with the new token.
     */
    suspend fun putConfig(request: PutConfigRequest): ApiResult<ConfigVersionAck> {
        // A PUT to the same path that config() reads, sending the new configuration as JSON. The
        // reply is a ConfigVersionAck.
        val path = "/v1/senior/config"
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request {
                url(core.url(path))
                method = HttpMethod.Put
                // The Bearer header is added only when a token is present.
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                // With the empty query this forEach adds nothing. Only pairs whose second value is
                // non-null would become parameters.
                query.forEach { param ->
                    param.second?.let { parameter(param.first, it) }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val tokenBefore = core.tokens.get()?.accessToken
            var response = send(tokenBefore)
            // These two nested ifs give the same result as the single combined 401 check used
            // elsewhere in the class.
            if (response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(tokenBefore)) {
                    // tokenAfter is read only after refresh returns true, so the retry uses
                    // whatever token the refresh stored.
                    val tokenAfter = core.tokens.get()?.accessToken
                    response = send(tokenAfter)
                }
            }
            // The branches are ordered success-first here, but the mapping of outcomes is the same
            // as in config().
            if (response.status.isSuccess()) {
                try {
                    // Decodes as a nullable type and turns null into a NullPointerException, whose
                    // message becomes the Failure detail. Example: a 200 whose body decodes to
                    // null gives Failure(200, client.bad_response, detail set to that message).
                    val value = response.body<ConfigVersionAck?>()
                        ?: throw NullPointerException("null cannot be cast to non-null type app.aldebex.model.ConfigVersionAck")
                    ApiResult.Success(value)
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
            } else {
                // A non-2xx reply, including a second 401, is described by core.problemOf.
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // The heartbeat call sends the heartbeat with the stored access token, refreshes
    // the token once if the server answers unauthorized, and maps the outcome to an
    // ApiResult.
    suspend fun heartbeat(body: Heartbeat, idempotencyKey: String? = null): ApiResult<Unit> {
        val path = "/v1/senior/heartbeat"
        // The key is computed once, so both inline request blocks below send the same
        // Idempotency-Key.
        val key = core.key(idempotencyKey)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // The token read here goes both into the first request and into core.refresh.
            val firstToken = core.tokens.get()?.accessToken
            // The request is written out here for the first attempt and repeated below for the
            // retry. The two blocks must stay identical apart from the token, or the retry would
            // send a different request.
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (firstToken != null) header(HttpHeaders.Authorization, "Bearer $firstToken")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // One retry with a refreshed token after an unauthorized answer.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read after the refresh so the retry uses the new one. If it is
                // null, the retry goes out without Authorization.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    if (key != null) header("Idempotency-Key", key)
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) parameter(k, v)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
            // Only the status is examined. On success the reply body is not read.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A Unit result carries no body to decode.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** POST /v1/senior/locations — upload a location batch. */
    suspend fun uploadLocations(upload: LocationUpload, idempotencyKey: String? = null): ApiResult<Unit> {
        val path = "/v1/senior/locations"
        // key(core, idempotencyKey) is evaluated once, outside send, so both attempts reuse the
        // same result.
        val requestKey = key(core, idempotencyKey)
        return try {
            // send is declared inside the try and captures path, requestKey and upload. Its return
            // type is inferred as HttpResponse.
            suspend fun send(token: String?) =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    requestKey?.let { header("Idempotency-Key", it) }
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(upload)
                }

            // The token sent on the first attempt is kept for the refresh call.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // An unauthorized answer is retried once when the token could be refreshed
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry resends the same upload object and key, so a repeated batch carries
                // the same Idempotency-Key.
                response = send(core.tokens.get()?.accessToken)
            }

            // Non-2xx replies become Failure through core.problemOf.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else if (Unit::class == Unit::class) {
                // A Unit result needs no body
                ApiResult.Success(Unit)
            } else {
                try {
                    ApiResult.Success(response.body<Unit>())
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

    /** The senior's safe zones. */
    suspend fun zones(): ApiResult<List<SafeZone>> =
        request(HttpMethod.Get, "/v1/senior/zones")

    // Sends the request, retries once after a token refresh when an authenticated call
    // is answered with Unauthorized, and decodes the response.
    private suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
    ): ApiResult<T> = try {
        // The token flow matches the hand-written calls, but sending is delegated to the private
        // send overload that takes method, path and query.
        val firstToken = core.tokens.get()?.accessToken
        var response = send(method, path, query, firstToken)

        // With auth = false a 401 would go straight to core.problemOf without a refresh. zones()
        // and proposals() both use the default true.
        if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            response = send(method, path, query, core.tokens.get()?.accessToken)
        }

        if (response.status.isSuccess()) {
            // T is reified because the function is inline, so this check is made per call site.
            // For Unit no body is read; otherwise body<T>() decodes the concrete type. zones() and
            // proposals() both take the decode path.
            if (T::class == Unit::class) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            } else {
                try {
                    // Decodes the reply with T's full type, so lists keep their element type.
                    ApiResult.Success(response.body<T>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Decoding failed: report a malformed response rather than a network error.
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
        } else {
            // A non-2xx final status, including an unrefreshed 401, is mapped by core.problemOf.
            ApiResult.Failure(core.problemOf(response))
        }
    } catch (e: CancellationException) {
        // Never convert cancellation into a NetworkError — that would swallow a
        // cooperative cancellation and violate structured concurrency.
        throw e
    } catch (e: Exception) {
        // Any other exception, whether thrown while sending, refreshing or mapping the problem,
        // becomes NetworkError.
        ApiResult.NetworkError(e)
    }

    /**
     * Shared by request(). It sets no content type and no body, so it carries only the method,
     * headers and query parameters.
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        query: List<Pair<String, Any?>>,
        token: String?,
    ): HttpResponse = core.client.request(core.url(path)) {
        this.method = method
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        header("X-Aldebex-Caps", "talk")
        // Example: proposals(status = null) passes the pair status to null. That pair is skipped
        // here, so the URL has no status parameter.
        for ((k, v) in query) {
            if (v != null) {
                parameter(k, v)
            }
        }
    }

    /**
     * The senior's device reports a zone transition (entry or exit) to the backend.
     * When the server answers 401, the token is refreshed and the request retried once; the
     * outcome is returned as an [ApiResult].
     */
    suspend fun reportZoneTransition(
        report: ZoneTransitionReport,
        idempotencyKey: String? = null,
    ): ApiResult<Unit> {
        // Zone transitions are posted to a fixed path, and the report is the JSON body.
        val path = "/v1/senior/zone-transitions"
        // The same key is sent on the first attempt and on the retry.
        val requestKey = key(core, idempotencyKey)

        // Each call builds a new request with the given token and the key computed above.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (requestKey != null) header("Idempotency-Key", requestKey)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(report)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A refresh is attempted only on a 401. Any other error status goes straight to the
            // failure mapping.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // No body is read. Any 2xx counts as success and the content of the reply is ignored.
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Uploads [upload] to `POST /v1/senior/doses`. On a 401 the access token is
     * refreshed once and the request is sent again with the new token.
     */
    public suspend fun uploadDoses(
        upload: DoseLogUpload,
        idempotencyKey: String? = null,
    ): ApiResult<Unit> {
        // Evaluated once, so the first attempt and the retry send the same Idempotency-Key for
        // this dose upload.
        val key = key(core, idempotencyKey)

        // A request builder is consumed by sending, so each attempt builds a fresh one.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url("/v1/senior/doses")) {
                method = HttpMethod.Post
                // The let blocks add each header only when its value is non-null.
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(upload)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // core.refresh gets the token that was rejected, and the retry reads the store again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // Any 2xx status ends in Success(Unit) without reading the reply.
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Logs one mood check-in.
     * POST /v1/senior/moods. A 401 is refreshed-and-retried once.
     */
    suspend fun logMood(mood: MoodCheckIn): ApiResult<Unit> = try {
        // The try is the expression body. The requests are built by the private send(mood, token)
        // overload, which is chosen because its first argument is a MoodCheckIn.
        val token = core.tokens.get()?.accessToken
        var res = send(mood, token)
        // One refresh and one retry at most. The second response is used as it is.
        if (res.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            res = send(mood, core.tokens.get()?.accessToken)
        }
        if (!res.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(res))
        } else {
            // A successful mood post returns no data, so nothing is decoded.
            ApiResult.Success(Unit)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    /**
     * Builds the moods POST. Unlike the shared send, it has no query loop and always attaches the
     * check-in as a JSON body.
     */
    private suspend fun send(mood: MoodCheckIn, accessToken: String?): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.url(core.url("/v1/senior/moods"))
        builder.method = HttpMethod.Post
        if (accessToken != null) {
            builder.header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // Capability header sent with every request
        builder.header("X-Aldebex-Caps", "talk")
        builder.contentType(ContentType.Application.Json)
        builder.setBody(mood)
        // Executes the builder once on core.client. The retry in logMood calls this again, which
        // produces a second builder.
        return HttpStatement(builder, core.client).execute()
    }

    /**
     * Raises an SOS and returns the created SosEvent. The nested send builds each attempt, and the
     * nested decode maps the final response.
     */
    suspend fun raiseSos(request: RaiseSosRequest): ApiResult<SosEvent> {
        val method = HttpMethod.Post
        val path = "/v1/senior/sos"

        // A new builder per attempt, carrying the same RaiseSosRequest body each time.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            builder.contentType(ContentType.Application.Json)
            builder.setBody(request)
            return HttpStatement(builder, core.client).execute()
        }

        // Error statuses go to core.problemOf first. Only a 2xx reaches the decoding try, which
        // keeps decode errors apart from network errors.
        suspend fun decode(response: HttpResponse): ApiResult<SosEvent> {
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                // The TypeInfo is built from the class and its full KType. A null body makes the
                // cast throw, which is reported as client.bad_response.
                val event = response.call.bodyNullable(
                    TypeInfo(SosEvent::class, typeOf<SosEvent>()),
                ) as SosEvent
                ApiResult.Success(event)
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

        // The single refresh-and-retry step runs before decode sees any response.
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and retry with the new one
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            // decode runs inside the outer try, so an exception escaping core.problemOf becomes
            // NetworkError.
            decode(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // Resolves an SOS event. The request goes out with the stored access token;
    // when the server answers Unauthorized the token is refreshed once and the
    // request is sent again. The response is mapped to an ApiResult.
    suspend fun resolveSos(sosId: String, request: ResolveSosRequest): ApiResult<SosEvent> =
        try {
            // The path and send are built inside the try, so an exception while building the path
            // also becomes NetworkError.
            val path = ApiPaths.Device.sosResolve(sosId)
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    method = HttpMethod.Post
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            // with(core) lets tokens, refresh and problemOf be called without the core prefix. The
            // nested one-argument send is the one called below.
            with(core) {
                val firstToken = tokens.get()?.accessToken
                var response = send(firstToken)
                // The token read for the first send is the one passed to refresh, and the retry
                // reads the store again.
                if (response.status == HttpStatusCode.Unauthorized && refresh(firstToken)) {
                    response = send(tokens.get()?.accessToken)
                }
                if (!response.status.isSuccess()) {
                    ApiResult.Failure(problemOf(response))
                } else {
                    try {
                        // Decodes the resolved event. A 2xx body that does not match SosEvent
                        // becomes Failure with that status.
                        ApiResult.Success(response.body<SosEvent>())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ApiResult.Failure(
                            ProblemDetails.of(
                                status = response.status.value,
                                code = "client.bad_response",
                                title = "Undecodable response",
                                detail = e.message,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }

    /**
     * `GET /v1/senior/commands?status=open` — the open commands.
     *
     * Sends an authorized request, refreshes the session once on an
     * unauthorized reply, and maps the result onto an ApiResult.
     */
    public suspend fun openCommands(): ApiResult<List<Command>> {
        // A GET of the commands path with a fixed status filter.
        val path = "/v1/senior/commands"
        // The value is never null, so status=open is always added to the URL.
        val query = listOf("status" to "open")
        // Named execute rather than send. It builds and runs a new builder on each call.
        suspend fun execute(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = HttpMethod.Get
            token?.let { builder.header(HttpHeaders.Authorization, "Bearer $it") }
            builder.header("X-Aldebex-Caps", "talk")
            // Destructures each pair and skips null values, as the other query loops do.
            query.forEach { (name, value) ->
                if (value != null) builder.parameter(name, value)
            }
            return HttpStatement(builder, core.client).execute()
        }
        // This form uses explicit returns inside the try instead of returning the try expression.
        try {
            val startToken = core.tokens.get()?.accessToken
            var response = execute(startToken)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(startToken)) {
                response = execute(core.tokens.get()?.accessToken)
            }
            // An early return for any non-2xx status, including a 401 left after a failed refresh.
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            return try {
                // body<List<Command>>() keeps the element type through reified type info. An empty
                // JSON array gives Success with an empty list.
                ApiResult.Success(response.body<List<Command>>())
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Exceptions from sending or refreshing come back as NetworkError.
            return ApiResult.NetworkError(e)
        }
    }

    /**
     * Sends a command update as JSON. An unauthorized reply triggers one token refresh and a
     * second attempt; the reply is then decoded into a [Command] or a problem description.
     */
    suspend fun updateCommand(commandId: String, request: CommandUpdateRequest): ApiResult<Command> {
        // Posts the update to ApiPaths.Device.command(commandId) and expects the updated Command
        // back.
        val method = HttpMethod.Post
        val path = ApiPaths.Device.command(commandId)
        val query = emptyList<Pair<String, Any?>>()

        // Builds the request step by step. The empty query adds no parameters, and the body is
        // attached after the JSON content type.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            builder.contentType(ContentType.Application.Json)
            builder.setBody(request)
            return HttpStatement(builder, core.client).execute()
        }

        try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Retries once with the stored token only when core.refresh returns true.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // Failure statuses return before the decode try, so they are never reported as bad
                // responses.
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                // Decodes the updated command. Other exceptions from decoding become
                // client.bad_response with the 2xx status.
                ApiResult.Success(response.body<Command>())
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

    // The proposals request sends an authorised GET, refreshes the session once on 401,
    // and decodes the list or the failure.
    /** The senior's proposals, optionally filtered by status. */
    public suspend fun proposals(status: ProposalStatus? = null): ApiResult<List<Proposal>> =
        request(
            HttpMethod.Get,
            "/v1/senior/proposals",
            query = listOf("status" to status?.name),
        )

    /**
     * Delegates to call with the method given as the string "POST" and a decode lambda. The lambda
     * fixes T as Proposal, and B is inferred as ProposalDecisionRequest.
     */
    suspend fun decideProposal(proposalId: String, request: ProposalDecisionRequest): ApiResult<Proposal> =
        call(ApiPaths.Device.proposalDecision(proposalId), "POST", query = emptyList(), body = request) { it.body<Proposal>() }

    // Sends the request with the stored access token; on 401 refreshes that token once and retries.
    // Undecodable success bodies become a failure, other errors a network error.
    private suspend inline fun <reified B, T> call(
        path: String, method: String, query: List<Pair<String, Any?>>, body: B, decode: suspend (HttpResponse) -> T,
    ): ApiResult<T> {
        // The attempt lambda builds a new request for each token, converting the method string
        // into an HttpMethod with that exact value.
        val attempt: suspend (String?) -> HttpResponse = { token ->
            core.client.request {
                // URL and method are set in the builder, and the method comes from the caller's
                // string.
                url(core.url(path)); this.method = HttpMethod(method)
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                // Query pairs with null values are skipped. decideProposal passes an empty list,
                // so none are added.
                query.forEach { (k, v) -> v?.let { parameter(k, it) } }
                // B is reified, so setBody records the body's declared type for serialization.
                contentType(ContentType.Application.Json); setBody(body)
            }
        }
        return try {
            val before = core.tokens.get()?.accessToken
            var response = attempt(before)
            if (response.status == HttpStatusCode.Unauthorized) {
                // When refresh fails, the 401 response is returned as a Failure at once. That is
                // the same result the non-2xx branch below would give.
                if (core.refresh(before)) { response = attempt(core.tokens.get()?.accessToken) } else return ApiResult.Failure(core.problemOf(response))
            }
            if (response.status.isSuccess()) {
                try {
                    // decode is the caller's lambda. Any exception it throws, other than
                    // cancellation, is reported as client.bad_response with the final status.
                    ApiResult.Success(decode(response))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
                }
            } else {
                // A non-2xx status after the retry, including a second 401, is mapped by
                // core.problemOf.
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from sending, refreshing or mapping the problem become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    // Fetches one page of senior messages, retries once after a token refresh
    // when the server answers unauthorized, and maps every outcome to an ApiResult.
    // ── MESSAGES ─────────────────────────────────────────────────────────

    /** List in-app messages, one page at a time. */
    suspend fun messages(cursor: String? = null, limit: Int? = null): ApiResult<Page<FamilyMessage>> {
        val path = "/v1/senior/messages"
        // page(cursor, limit) supplies the query pairs, and any pair whose value is null is
        // skipped in send.
        val query = page(cursor, limit)

        // The builder is built inline with apply and executed through HttpStatement, a new one for
        // each attempt.
        suspend fun send(token: String?): HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url(path))
                    method = HttpMethod.Get
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // Capability header advertising `talk`.
                    header("X-Aldebex-Caps", "talk")
                    // Only non-null values become URL parameters.
                    query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                },
                core.client,
            ).execute()

        return try {
            val token = core.tokens.get()?.accessToken
            var resp = send(token)
            // The refresh is given the token from the first attempt, and the retry reads the store
            // again.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                resp = send(core.tokens.get()?.accessToken)
            }
            if (!resp.status.isSuccess()) return ApiResult.Failure(core.problemOf(resp))
            try {
                // Decodes one page of messages. Following later pages is done by calling again
                // with a cursor.
                ApiResult.Success(resp.body<Page<FamilyMessage>>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(resp.status.value, "client.bad_response", "Undecodable response", e.message),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    // The call that sends a family message. It posts the
    // request with the current access token, refreshes the token and retries once when the
    // server answers unauthorized, and turns the reply into an ApiResult.
    /** Posts the senior's message to their family. */
    suspend fun sendMessage(request: SeniorSendMessageRequest, idempotencyKey: String?): ApiResult<FamilyMessage> {
        // The key is computed once, outside the try, so both calls to go send the same
        // Idempotency-Key.
        val key = core.key(idempotencyKey)
        return try {
            val token = core.tokens.get()?.accessToken
            // go builds a new POST for the given token, carrying the key, the caps header and the
            // JSON body.
            suspend fun go(t: String?): HttpResponse = core.client.request(core.url("/v1/senior/messages")) {
                method = HttpMethod.Post
                if (t != null) header(HttpHeaders.Authorization, "Bearer $t")
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // resp is never reassigned. The response to use is chosen into final below.
            val resp = go(token)
            // One retry with the refreshed token; the second answer is decoded as it is.
            val final = if (resp.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                go(core.tokens.get()?.accessToken)
            } else resp
            // Any non-2xx final response, including a 401 after a failed refresh, is returned as a
            // Failure.
            if (!final.status.isSuccess()) return ApiResult.Failure(core.problemOf(final))
            // Decodes the stored message. A mismatched 2xx body becomes client.bad_response with
            // that status.
            try { ApiResult.Success(final.body<FamilyMessage>()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(final.status.value, "client.bad_response", "Undecodable response", e.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** POST to [ApiPaths.Device.messageRead] for the given message. */
    suspend fun markMessageRead(messageId: String): ApiResult<Unit> {
        // A POST with no body. ApiPaths.Device.messageRead puts the message id into the path.
        val method = HttpMethod.Post
        val path = ApiPaths.Device.messageRead(messageId)
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                // The query is empty, so no parameters are added.
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            // firstToken is kept so that refresh receives the token that was rejected.
            var response = send(firstToken)
            // On 401, refresh the tokens once and repeat the request with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Any 2xx marks the message read, and the reply body is not read.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * GET /v1/senior/activity — one page of the senior's activity feed.
     */
    suspend fun activity(cursor: String? = null, limit: Int? = null): ApiResult<Page<Event>> =
        getPage(
            path = "/v1/senior/activity",
            query = page(cursor, limit),
        )

    // ---- plumbing ------------------------------------------------------------

    // GET with the device credential + a capabilities header and the non-null query
    // pairs. Refresh once on 401, then decode the page.
    private suspend fun getPage(
        path: String,
        query: List<Pair<String, Any?>>,
    ): ApiResult<Page<Event>> {
        // Only activity() calls this, so the page type is fixed to Page<Event> rather than
        // generic.
        return try {
            // send is declared inside the try and captures path and query. Its return type is
            // inferred as HttpResponse.
            suspend fun send(access: String?) = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                access?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                // Pairs whose value is null are left out of the URL.
                for ((k, v) in query) if (v != null) parameter(k, v)
            }
            // held is the token sent first and the one passed to core.refresh.
            val held = core.tokens.get()?.accessToken
            var response = send(held)
            // Other error statuses skip the refresh and go straight to the failure mapping.
            if (response.status == HttpStatusCode.Unauthorized) {
                // Unauthorized: refresh once, then retry with the stored token.
                if (core.refresh(held)) response = send(core.tokens.get()?.accessToken)
            }
            // An early return for non-2xx, so only a successful reply reaches decoding.
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            try {
                // Decodes one page of events. An exception here becomes client.bad_response, not
                // NetworkError.
                val decoded = response.body<Page<Event>>()
                ApiResult.Success(decoded)
            } catch (e: CancellationException) {
                throw e  // never swallow coroutine cancellation
            } catch (e: Exception) {
                ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response",
                    "Undecodable response", e.message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from sending, refreshing or problem mapping become NetworkError.
            ApiResult.NetworkError(e)
        }
    }

}
