/*
 * Wraps the signed-in user's endpoints over the shared HttpCore client: profile read and update,
 * seniors list, link claim and leave, and setup packs. Every call follows one path: read the
 * stored access token, send with the talk capability header, and on a 401 call core.refresh with
 * the rejected token, resending once if it returns true. A non-2xx answer becomes
 * ApiResult.Failure via core.problemOf. A 2xx body that fails to decode becomes a Failure with
 * code client.bad_response and the real status, and any other thrown Exception becomes
 * ApiResult.NetworkError. CancellationException is rethrown in every method so coroutine
 * cancellation still reaches the caller, and setupPacks runs this flow through the generic request
 * helper.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyUser
import app.aldebex.model.Link
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.UpdateMeRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.preparePost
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

/**
 * Endpoints for the signed-in user, sent through the shared [HttpCore]. Like the other resource
 * seams, it takes the [HttpCore] (token + refresh + client) and owns only its paths.
 */
class MeApi internal constructor(private val core: HttpCore) {

    /**
     * Worked case: the GET answers 401, refresh returns true, and the second GET answers 200 with
     * a valid user, giving Success. If the second GET also answers 401, no further refresh happens
     * and that 401 is turned into a Failure by problemOf.
     */
    suspend fun me(): ApiResult<FamilyUser> {
        val method = HttpMethod.Get
        val path = "/v1/me"
        return try {
            // The token is read once and kept, so core.refresh is told exactly which token the
            // server rejected. A null token sends the request without an Authorization header.
            val firstToken = core.tokens.get()?.accessToken
            var response = send(method, path, firstToken)
            // On 401 try one token refresh, then repeat the request with the new token
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again from core.tokens after the refresh rather than reusing
                // firstToken, which would only repeat the 401.
                response = send(method, path, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoding sits in its own try, so a malformed 2xx body is reported as a
                    // Failure carrying the real status (for example 200 with client.bad_response)
                    // instead of falling through to NetworkError.
                    ApiResult.Success(response.body<FamilyUser>())
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled coroutine is not swallowed by the Exception branch
                    // below.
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
            // Exceptions thrown by either send, by core.refresh or by problemOf all run inside
            // this try and end here as NetworkError.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * This three-argument overload serves only me and has no query support; the four-argument
     * inline send at the end serves the generic request helper, and Kotlin picks between them by
     * argument count.
     */
    private suspend fun send(method: HttpMethod, path: String, token: String?): HttpResponse =
        core.client.request(core.url(path)) {
            this.method = method
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Sent on every attempt, including the retry, so both requests carry the same
            // capability header.
            header("X-Aldebex-Caps", "talk")
        }

    /**
     * Sends the update as a JSON PATCH to /v1/me and returns the FamilyUser decoded from the
     * answer. It uses the same flow as me, written with early returns inside one outer try.
     */
    suspend fun updateMe(request: UpdateMeRequest): ApiResult<FamilyUser> {
        try {
            // This local send shadows the class-level send and captures request, so the retry
            // sends the same body.
            suspend fun send(token: String?): HttpResponse = core.client.request(core.url("/v1/me")) {
                method = HttpMethod.Patch
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and resend with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                // problemOf runs inside the outer try, so an exception it throws becomes
                // NetworkError rather than escaping.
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

    /** GET /v1/me/seniors. */
    public suspend fun seniors(): ApiResult<List<SeniorSummary>> = run {
        val path = "/v1/me/seniors"
        // The list is empty, so the parameter loop in send adds nothing and the request goes out
        // without query parameters.
        val query = emptyList<Pair<String, Any?>>()
        suspend fun send(token: String?): HttpResponse = core.client.request {
            url(core.url(path))
            method = HttpMethod.Get
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            // Entries with a null value are skipped rather than sent as empty parameters.
            for ((k, v) in query) if (v != null) parameter(k, v)
        }
        // The try is the last expression of run, so whichever branch completes becomes the
        // function's result.
        @Suppress("TooGenericExceptionCaught") try {
            val first = core.tokens.get()
            val firstToken = first?.accessToken
            var resp = send(firstToken)
            // On 401, refresh the token and retry once with the new one.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                resp = send(core.tokens.get()?.accessToken)
            }
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                try {
                    // The body must decode as a list. An empty array gives Success with an empty
                    // list, while a body of any other shape lands in the Failure branch below.
                    ApiResult.Success(resp.body<List<SeniorSummary>>())
                } catch (c: CancellationException) { throw c } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            resp.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Posts a link claim with the stored access token, refreshes the token once when the server
     * answers 401, and decodes the response.
     */
    suspend fun claimLink(
        request: LinkClaimRequest,
        idempotencyKey: String? = null,
    ): ApiResult<Link> {
        // The key is resolved once, before either attempt, so the first send and the 401 retry
        // carry the same Idempotency-Key. Because this call sits outside the try, an exception
        // from core.key reaches the caller instead of becoming NetworkError.
        val key = core.key(idempotencyKey)

        // preparePost builds a statement and execute runs it, yielding an HttpResponse just like
        // the request calls elsewhere. A null key or token simply leaves that header out.
        suspend fun send(token: String?): HttpResponse =
            core.client.preparePost(core.url("/v1/links/claim")) {
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()

        return try {
            // usedToken is a var and is updated on retry, so it always names the token attached to
            // the latest send.
            var usedToken = core.tokens.get()?.accessToken
            var response = send(usedToken)
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(usedToken)) {
                usedToken = core.tokens.get()?.accessToken
                response = send(usedToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // A body that cannot be decoded (or is null) is reported as a client-side problem.
                try {
                    ApiResult.Success(response.body<Link>())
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

    // Deletes the link. When the server answers 401, the token is refreshed once and,
    // if that worked, the request is sent again.
    suspend fun leaveLink(linkId: String): ApiResult<Unit> {
        val method = HttpMethod.Delete
        val path = ApiPaths.Me.link(linkId)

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
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Any 2xx counts as success and the body is never read, so 200 and 204 both give
                // Success(Unit).
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** `POST /v1/setup-packs` with `X-Aldebex-Caps: talk`. On 401 the token is refreshed and the
     *  request is sent once more with the same idempotency key. */
    suspend fun createSetupPack(
        request: SetupPackRequest,
        idempotencyKey: String? = null,
    ): ApiResult<SetupPackCreated> = try {
        // Unlike claimLink, the key is resolved inside the try, so an exception from core.key here
        // becomes NetworkError. The local send captures both key and request, so the retry repeats
        // the same body and Idempotency-Key.
        val key = core.key(idempotencyKey)
        suspend fun send(token: String?) = core.client.request(core.url("/v1/setup-packs")) {
            method = HttpMethod.Post
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            key?.let { header("Idempotency-Key", it) }
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val firstToken = core.tokens.get()?.accessToken
        var response = send(firstToken)
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
            response = send(core.tokens.get()?.accessToken)
        }
        if (response.status.isSuccess()) {
            try { ApiResult.Success(response.body<SetupPackCreated>()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)) }
        } else ApiResult.Failure(core.problemOf(response))
    } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiResult.NetworkError(e) }

    /**
     * Calls the generic request with auth left true and no query, so it gets the same single
     * refresh-and-retry as the hand-written methods.
     */
    suspend fun setupPacks(): ApiResult<List<SetupPackSummary>> =
        request<List<SetupPackSummary>>(HttpMethod.Get, "/v1/setup-packs")

    /**
     * Runs one request with a single 401 → refresh → retry. Any other failure degrades to a
     * typed [ApiResult] — only CancellationException escapes.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
    ): ApiResult<T> = try {
        // The token is attached whenever one is stored, whatever auth says. auth only decides
        // whether a 401 may trigger refresh and retry; with auth false, a 401 goes straight to
        // problemOf.
        var sentToken = core.tokens.get()?.accessToken
        var response = send(method, path, sentToken, query)
        if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(sentToken)) {
            // Refreshed: retry exactly once with the rotated token.
            sentToken = core.tokens.get()?.accessToken
            response = send(method, path, sentToken, query)
        }
        if (response.status.isSuccess()) {
            // Unit results skip body decoding entirely, so an empty 204 body cannot fail decoding.
            // The unchecked cast holds because T is Unit in this branch.
            if (T::class == Unit::class) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as T)
            } else {
                try {
                    // Because T is reified, body decodes to the caller's exact type, for example
                    // List<SetupPackSummary> for setupPacks.
                    ApiResult.Success(response.body<T>())
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (decode: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            code = "client.bad_response",
                            title = "Undecodable response",
                            detail = decode.message,
                        ),
                    )
                }
            }
        } else {
            ApiResult.Failure(core.problemOf(response))
        }
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        // Reached for failures in either send and for exceptions from core.refresh or problemOf,
        // all of which run inside this try.
        ApiResult.NetworkError(failure)
    }

    // Every request announces the talk capability; the bearer token is added when present.
    private suspend inline fun send(
        method: HttpMethod,
        path: String,
        accessToken: String?,
        query: List<Pair<String, Any?>>,
    ): HttpResponse = core.client.request(core.url(path)) {
        // Sets the verb explicitly, since the Ktor request builder otherwise defaults to GET.
        this.method = method
        if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
        header("X-Aldebex-Caps", "talk")
        // Pairs with a null value are dropped; the rest go through parameter, which adds them
        // URL-encoded to the query string.
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
    }

}
