/*
 * Wraps the talk endpoints so that each public suspend method yields an ApiResult instead of
 * throwing, except on coroutine cancellation. Every method follows the same sequence. It reads the
 * access token from core.tokens and sends one request through core.client with the
 * "X-Aldebex-Caps: talk" header. On a 401 it passes the rejected token to core.refresh, and only
 * when that returns true does it send the request once more with the token read again. Non-2xx
 * replies go through core.problemOf; a 2xx body that fails to decode becomes a client.bad_response
 * failure; any other exception becomes NetworkError. TalkApi keeps no state of its own beyond the
 * shared core.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Link
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Scope
import app.aldebex.model.StartTalkRequest
import app.aldebex.model.TalkAskAnswer
import app.aldebex.model.TalkAskRequest
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkEndRequest
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkTicket
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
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
 * The talk endpoints: the family side (availability, start, session, end, ask) and the senior
 * side (current offer, end as senior, answer an ask), made through [HttpCore].
 */
class TalkApi internal constructor(private val core: HttpCore) {

    // Sends an authorised GET, refreshes the token once when the server answers
    // unauthorised, and maps the outcome to an ApiResult.
    suspend fun availability(seniorId: String): ApiResult<TalkAvailability> {
        // The path is built before the try, so an exception from ApiPaths escapes the method
        // rather than becoming a NetworkError.
        val path = ApiPaths.Talk.availability(seniorId)
        return try {
            // A null token (nothing stored) sends the request with no Authorization header. The
            // same value is later handed to core.refresh, so refresh sees exactly the token the
            // server rejected.
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                // The capability header is set on both the first attempt and the retry.
                header("X-Aldebex-Caps", "talk")
            }
            // The && short-circuits, so core.refresh runs only on an exact 401; a 403 or 500 goes
            // straight to failure. If refresh returns false, the original 401 response is kept and
            // mapped by problemOf below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again instead of reusing firstToken, so the retry carries
                // whatever refresh stored. If the store is now empty, the retry goes out without
                // an Authorization header.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    method = HttpMethod.Get
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            // isSuccess accepts only statuses 200 through 299, so redirects and client or server
            // errors all take the problemOf path.
            if (!response.status.isSuccess()) {
                // problemOf sits inside the outer try, so an exception while it reads the error
                // body becomes NetworkError rather than Failure.
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Decoding throws on an empty or malformed body, and that exception is turned
                    // into a failure just below instead of reaching the outer catch.
                    ApiResult.Success(response.body<TalkAvailability>())
                } catch (decodeFailure: Exception) {
                    // CancellationException is an Exception subclass, so without this rethrow a
                    // cancelled coroutine would be reported as a bad response.
                    if (decodeFailure is CancellationException) throw decodeFailure
                    // The failure keeps the real status. A 200 reply with broken JSON, for
                    // example, yields Failure with status 200, code client.bad_response and the
                    // decoder's message as detail, which may be null.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            decodeFailure.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the general catch so the caller's coroutine stops
            // instead of receiving a result.
            throw e
        } catch (e: Exception) {
            // Connection errors, timeouts and any exception thrown by core.refresh or core.url all
            // end up here.
            ApiResult.NetworkError(e)
        }
    }

    // Starts a talk session; on 401 the token is refreshed once and the request is sent again.
    suspend fun start(seniorId: String, mode: TalkMode): ApiResult<TalkTicket> = try {
        // Unlike the other methods, the path is built inside the try, so an error building it
        // becomes NetworkError.
        val path = ApiPaths.Talk.sessions(seniorId)
        // token is a var so the retry below sends the value read after refresh, not the rejected
        // one.
        var token = core.tokens.get()?.accessToken
        var res = sendStart(path, token, mode)

        // The rejected token goes to refresh before token is overwritten on the next line.
        if (res.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            token = core.tokens.get()?.accessToken
            res = sendStart(path, token, mode)
        }

        if (res.status.isSuccess()) {
            try {
                // A 2xx reply with an unreadable ticket body falls to the catch below, keeping its
                // status in the failure.
                ApiResult.Success(res.body<TalkTicket>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(
                        status = res.status.value,
                        code = "client.bad_response",
                        title = "Undecodable response",
                        detail = e.message,
                    ),
                )
            }
        } else {
            // Includes the case where refresh failed and the 401 response was kept.
            ApiResult.Failure(core.problemOf(res))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    /**
     * Each call builds a new POST with a fresh StartTalkRequest, so the retry sends the same mode
     * as the first attempt.
     */
    private suspend fun sendStart(path: String, token: String?, mode: TalkMode): HttpResponse =
        core.client.post(core.url(path)) {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            // The JSON content type is set before setBody so the client serializes the
            // StartTalkRequest as JSON.
            contentType(ContentType.Application.Json)
            setBody(StartTalkRequest(mode))
        }

    suspend fun session(seniorId: String, sessionId: String): ApiResult<TalkSession> {
        val method = HttpMethod.Get
        val path = ApiPaths.Talk.session(seniorId, sessionId)
        // The list is empty, so the loops below add no query parameters; a pair with a null value
        // would be skipped rather than sent.
        val query = emptyList<Pair<String, Any?>>()
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                // The local val named method shadows the builder property, so this.method is
                // needed to assign the builder's verb from the local.
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }
            // On an unauthorised reply, refresh the token and replay the request once.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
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
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // The session body is decoded only on a 2xx status; a failed decode keeps that
                    // status in a client.bad_response failure.
                    ApiResult.Success(response.body<TalkSession>())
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
     * Ends one senior's talk session with a POST. Sends the stored access token, retries once
     * after a refresh when the server answers unauthorized, and maps the response to a success,
     * a failure or a network error.
     */
    suspend fun end(
        seniorId: String,
        sessionId: String,
    ): ApiResult<TalkSession> {
        // POST with no body: the session to end is identified only by the senior and session ids
        // in the path.
        val method = HttpMethod.Post
        val path = ApiPaths.Talk.sessionEnd(seniorId, sessionId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }
            // One retry with a fresh token after the server rejects the first one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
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
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // Both end and session decode a TalkSession, so callers can treat the ended
                    // session like a fetched one.
                    ApiResult.Success(response.body<TalkSession>())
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
     * Asks whether a voice call to the senior is allowed for the given scopes.
     * Sends the stored access token, refreshes it and retries once when the server
     * answers unauthorized, then maps the response to a success, a failure or a network error.
     */
    public suspend fun ask(seniorId: String, scopes: List<Scope>): ApiResult<TalkAvailability> {
        // The verb is fixed once and captured by send, so the first attempt and the retry use the
        // same method.
        val method = HttpMethod.Post
        val path = ApiPaths.Talk.ask(seniorId)

        // The local send captures path, method and scopes, so each attempt rebuilds an identical
        // JSON body with only the token changing.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(TalkAskRequest(scopes))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token after a successful refresh.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read after refresh succeeds; if the store is empty by then, the
                // retry goes out without an Authorization header.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A successful ask decodes into TalkAvailability, the same type that
                    // availability returns.
                    val availability = response.body<TalkAvailability>()
                    ApiResult.Success(availability)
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

    /**
     * The talk ticket the caller is currently assigned to, or null when there is
     * none (204). A 401 triggers a single token refresh followed by one retry.
     */
    suspend fun current(): ApiResult<TalkTicket?> {
        // The path carries no ids and takes no arguments.
        val path = "/v1/senior/talk/current"

        suspend fun send(token: String?): HttpResponse {
            // A fresh builder is made on every call, so the retry does not inherit headers from
            // the first request.
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Get
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                header("X-Aldebex-Caps", "talk")
            }
            // Executing the HttpStatement sends the request and returns the reply, which the
            // status checks below then inspect.
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val first = core.tokens.get()?.accessToken
            var response = send(first)
            // The same single-refresh rule applies here, with first passed as the token to be
            // replaced.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(first)) {
                response = send(core.tokens.get()?.accessToken)
            }
            when {
                // No active talk assignment is a normal, non-error state.
                response.status == HttpStatusCode.NoContent -> ApiResult.Success(null)
                // Reached for any non-2xx status, including a 401 kept after a failed refresh.
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                else ->
                    try {
                        // Statuses 200 through 299 other than 204 are expected to carry a ticket
                        // body.
                        ApiResult.Success(response.body<TalkTicket>())
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (decodeFailure: Exception) {
                        ApiResult.Failure(
                            ProblemDetails.of(
                                status = response.status.value,
                                code = "client.bad_response",
                                title = "Undecodable response",
                                detail = decodeFailure.message,
                            )
                        )
                    }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            ApiResult.NetworkError(cause)
        }
    }

    /**
     * Ends a session as the senior, sending [decline] in the request body.
     * On an unauthorized reply the token is refreshed once and the request is
     * sent again; a reply that cannot be decoded becomes a failure.
     */
    suspend fun endAsSenior(
        sessionId: String,
        decline: Boolean,
    ): ApiResult<TalkSession> {
        // The path is keyed by the session id alone, with no senior id.
        val path = ApiPaths.Talk.seniorSessionEnd(sessionId)

        suspend fun send(token: String?): HttpResponse =
            core.client.post(core.url(path)) {
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                // The same decline value goes into the body of both attempts.
                setBody(TalkEndRequest(decline))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized &&
                core.refresh(firstToken)
            ) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // An early return from inside the outer try; any exception raised by problemOf
                // still reaches the NetworkError catch.
                return ApiResult.Failure(core.problemOf(response))
            }
            // This try expression is the last value of the outer try, so it becomes the method's
            // result.
            try {
                ApiResult.Success(response.body<TalkSession>())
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
            ApiResult.NetworkError(e)
        }
    }

    // Posts the granted scopes for an ask on a link. When the server answers
    // unauthorized, the token is refreshed once and the request is sent again;
    // the result is the decoded link or a problem.
    suspend fun answerAsk(linkId: String, grant: List<Scope>): ApiResult<Link> {
        // The link id, not a senior or session id, identifies which ask is being answered.
        val path = ApiPaths.Talk.seniorAsk(linkId)
        // Empty, so the parameter loop in send adds nothing to the URL.
        val query = emptyList<Pair<String, Any?>>()
        // The value is fixed at true, so the 401 path below always tries a refresh. With false, a
        // 401 would be returned directly as a Failure through problemOf.
        val retryOnUnauthorized = true

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
                contentType(ContentType.Application.Json)
                // The grant list is sent as given; an empty list still produces a request with an
                // empty grant.
                setBody(TalkAskAnswer(grant))
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // The status check is nested so that refresh is called only on a 401, never on other
            // failures.
            if (retryOnUnauthorized && response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(firstToken)) {
                    response = send(core.tokens.get()?.accessToken)
                }
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A successful answer decodes into a Link, unlike the other senior-side calls,
                    // which return a ticket or session.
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

}
