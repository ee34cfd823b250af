package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.ProblemDetails
import app.aldebex.model.RefreshRequest
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Shared HTTP engine: JSON decoding, Bearer injection, 401 → single-flight refresh → single retry,
 * and [ApiResult] normalisation. A rejected refresh clears the tokens and emits [SessionEvent.Expired].
 */
class HttpCore(
    internal val client: HttpClient,
    internal val baseUrl: BaseUrlProvider,
    internal val tokens: TokenStore,
    internal val json: Json = aldebexJson,
    internal val newIdempotencyKey: () -> String = { UUID.randomUUID().toString() },
) {
    internal val sessionEvents = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 8)
    private val refreshMutex = Mutex()

    // For example, base "api/" and path "/v1/me" give "api/v1/me". The path must start with '/'.
    internal fun url(path: String): String = baseUrl.baseUrl().trimEnd('/') + path

    /**
     * The Idempotency-Key of one operation: the caller's [idempotencyKey], or a fresh one when
     * the caller gives none. Computed once per call, so the retry after a refresh repeats it.
     */
    internal fun key(idempotencyKey: String?): String = idempotencyKey ?: newIdempotencyKey()

    /**
     * Executes one API call with a 401 → single-flight refresh-token single retry. Returns a
     * Failure [ApiResult] rather than throwing; a throwing transport (connectivity) maps to
     * [ApiResult.NetworkError]. Kept inline so `reified T` works for Ktor's `body<T>()`.
     */
    internal suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, Any?>> = emptyList(),
        idempotencyKey: String? = null,
        crossinline body: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> = try {
        // Kept so refresh() can compare it with the stored token and tell whether it was already
        // rotated.
        val firstToken = if (auth) tokens.get()?.accessToken else null
        var response = send(method, path, firstToken, query, idempotencyKey, body)
        // On 401 with auth, refresh (single-flight) once and retry with the (possibly new) token.
        if (auth && response.status == HttpStatusCode.Unauthorized && refresh(firstToken)) {
            val newToken = tokens.get()?.accessToken
            // The same idempotency key goes on the retry, so the server can treat both sends as
            // one operation.
            response = send(method, path, newToken, query, idempotencyKey, body)
        }
        decode(response)
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't reported as NetworkError.
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    internal suspend inline fun send(
        method: HttpMethod,
        path: String,
        token: String?,
        query: List<Pair<String, Any?>>,
        idempotencyKey: String?,
        crossinline body: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = client.request(url(path)) {
        this.method = method
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
        header("X-Aldebex-Caps", "talk")
        // Null values are left out of the query.
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
        body()
    }

    internal suspend inline fun <reified T : Any> decode(response: HttpResponse): ApiResult<T> {
        // A non-2xx must not be decoded as a success body.
        if (!response.status.isSuccess()) return ApiResult.Failure(problemOf(response))
        // Unit skips reading the body, so an empty 2xx body, such as a 204, still succeeds.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return ApiResult.Success(Unit as T)
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            ApiResult.Success(response.body<T>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(
                ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message),
            )
        }
    }

    internal suspend fun problemOf(response: HttpResponse): ProblemDetails {
        // An unreadable body becomes "", which fails to parse and falls back to a code like
        // "http_404".
        val raw = runCatching { response.bodyAsText() }.getOrDefault("")
        return runCatching { json.decodeFromString(ProblemDetails.serializer(), raw) }.getOrNull()
            ?: ProblemDetails.of(response.status.value, "http_${response.status.value}", response.status.description)
    }

    /**
     * Refreshes once; concurrent callers share the result. [staleAccessToken] is the token that
     * 401'd — if the current token already differs (another caller refreshed), the refresh is
     * skipped and `true` is returned so the caller just retries with the new token.
     */
    internal suspend fun refresh(staleAccessToken: String?): Boolean = refreshMutex.withLock {
        // With no stored tokens there is nothing to refresh, so the original 401 is returned as a
        // Failure.
        val current = tokens.get() ?: return@withLock false
        // A different current token means another caller refreshed while this one waited on the
        // mutex, so no second refresh is sent. With no token at the first send, a refresh is
        // always tried.
        if (staleAccessToken != null && current.accessToken != staleAccessToken) return@withLock true
        val response = try {
            client.request(url("/v1/auth/refresh")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(current.refreshToken))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock false
        }
        if (!response.status.isSuccess()) {
            // Only 401 or 403 ends the session. Other statuses and transport errors keep the
            // tokens, and the caller decodes the original 401.
            if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
                tokens.set(null)
                // tryEmit never suspends while holding the mutex. With no subscriber and no
                // replay, the event is not kept.
                sessionEvents.tryEmit(SessionEvent.Expired)
            }
            return@withLock false
        }
        val fresh = runCatching { response.body<AuthTokens>() }.getOrNull()
            ?: return@withLock false
        tokens.set(fresh)
        true
    }
}

/** [HttpCore.key] for the calls that name the core as an argument. */
internal fun key(core: HttpCore, idempotencyKey: String?): String = core.key(idempotencyKey)

/** The query of one page of a cursor-paged list; null values are left out when sent. */
internal fun page(cursor: String?, limit: Int?): List<Pair<String, Any?>> =
    listOf("cursor" to cursor, "limit" to limit)

/** Sends [value] as the JSON body of the request. */
internal inline fun <reified T> HttpRequestBuilder.jsonBody(value: T) {
    contentType(ContentType.Application.Json)
    setBody(value)
}

/**
 * The WebSocket URL of [path] on the backend at [baseUrl]: `https` becomes `wss` and `http`
 * becomes `ws`.
 */
internal fun webSocketUrl(baseUrl: String, path: String): String {
    val url = baseUrl.trimEnd('/') + path
    return when {
        url.startsWith("https://") -> "wss://" + url.removePrefix("https://")
        url.startsWith("http://") -> "ws://" + url.removePrefix("http://")
        else -> url
    }
}
