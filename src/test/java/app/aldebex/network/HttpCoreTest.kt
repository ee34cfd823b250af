/*
 * Drives HttpCore against a Ktor MockEngine to check its rules for a 401. It must refresh the
 * tokens once, retry once with the same idempotency key, share one refresh among concurrent
 * callers, and, when the refresh is rejected, clear the tokens and emit SessionEvent.Expired. It
 * also checks how answers map onto ApiResult: a JSON problem body becomes a Failure, a non-JSON
 * error becomes an http_ status failure, and a thrown IOException becomes a NetworkError. The
 * engine appends every request it sees to sent, which the tests read to count calls and inspect
 * headers.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.ProblemDetails
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules every call rests on: refresh and retry on 401, problems, transport errors. */
class HttpCoreTest {

    /**
     * Keeps tokens in a StateFlow so a test can read what HttpCore stored after a refresh or a
     * clear.
     */
    private class MemoryTokens(initial: AuthTokens?) : TokenStore {
        override val flow = MutableStateFlow(initial)
        override suspend fun get(): AuthTokens? = flow.value
        override suspend fun set(tokens: AuthTokens?) {
            flow.value = tokens
        }
    }

    /**
     * Synchronized because in the concurrent test two requests reach the engine at once; JUnit
     * creates a new instance per test, so each test starts with an empty list.
     */
    private val sent: MutableList<HttpRequestData> = Collections.synchronizedList(mutableListOf())

    private fun core(
        tokens: TokenStore,
        answer: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
    ): HttpCore {
        // The request is recorded before it is answered, so sent also holds requests whose answer
        // throws.
        val client = HttpClient(MockEngine { request -> sent += request; answer(request) }) {
            // Without this, Ktor would throw on 4xx and 5xx responses, and HttpCore would never
            // see the statuses it turns into failures.
            expectSuccess = false
            install(ContentNegotiation) { json(aldebexJson) }
        }
        return HttpCore(client, MutableBaseUrlProvider("https://api.test"), tokens)
    }

    private fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

    /**
     * Refresh calls are told apart by their path alone.
     */
    private fun HttpRequestData.isRefresh() = url.encodedPath == "/v1/auth/refresh"

    @Test
    fun unauthorizedRefreshesOnceAndRetriesOnceWithTheSameKey() = runBlocking {
        val tokens = MemoryTokens(AuthTokens("old", "r1"))
        // The API path keeps answering 401, so a second refresh or retry would show up in sent.
        val core = core(tokens) { request ->
            if (request.isRefresh()) json("""{"accessToken":"new","refreshToken":"r2"}""")
            else respond("", HttpStatusCode.Unauthorized)
        }

        // The key passed here must reach both the first attempt and the retry unchanged.
        val result = core.request<Unit>(HttpMethod.Post, "/v1/senior/heartbeat", idempotencyKey = core.key(null))

        // The retry's 401 comes back as a Failure instead of starting a second refresh.
        assertEquals(401, (result as ApiResult.Failure).status)
        // Exactly one refresh and one retry, three requests in all.
        assertEquals(listOf("/v1/senior/heartbeat", "/v1/auth/refresh", "/v1/senior/heartbeat"), sent.map { it.url.encodedPath })
        val (first, retry) = sent.filterNot { it.isRefresh() }
        // The first attempt carries the stored token and the retry carries the refreshed one.
        assertEquals(listOf("Bearer old", "Bearer new"), listOf(first, retry).map { it.headers[HttpHeaders.Authorization] })
        assertNotNull(first.headers["Idempotency-Key"])
        assertEquals(first.headers["Idempotency-Key"], retry.headers["Idempotency-Key"])
        // The refresh answer is stored, replacing both the access and the refresh token.
        assertEquals(AuthTokens("new", "r2"), tokens.get())
    }

    @Test
    fun rejectedRefreshClearsTheTokensAndEmitsExpired() = runBlocking {
        val tokens = MemoryTokens(AuthTokens("old", "r1"))
        val core = core(tokens) { respond("", HttpStatusCode.Unauthorized) }
        // Started undispatched so it is already collecting sessionEvents before the request runs
        // and cannot miss the event.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { core.sessionEvents.first() }

        // Here every path answers 401, including the refresh.
        val result = core.request<Unit>(HttpMethod.Get, "/v1/senior/me")

        assertEquals(401, (result as ApiResult.Failure).status)
        // The rejected refresh clears the token store.
        assertNull(tokens.get())
        assertEquals(SessionEvent.Expired, withTimeout(5_000) { expired.await() })
        // No retry follows a refresh that failed.
        assertEquals(2, sent.size)
    }

    @Test
    fun concurrentUnauthorizedCallsShareOneRefresh() = runBlocking {
        val tokens = MemoryTokens(AuthTokens("old", "r1"))
        val refreshes = AtomicInteger()
        val arrived = AtomicInteger()
        // Completed by whichever stale request arrives second, so that both stay held until both
        // have arrived.
        val bothArrived = CompletableDeferred<Unit>()
        val core = core(tokens) { request ->
            when {
                request.isRefresh() -> {
                    refreshes.incrementAndGet()
                    json("""{"accessToken":"new","refreshToken":"r2"}""")
                }
                // A retry carrying the new token gets 204, which must surface as Success(Unit).
                request.headers[HttpHeaders.Authorization] == "Bearer new" -> respond("", HttpStatusCode.NoContent)
                else -> {
                    // Both calls hold the stale token before either gets its 401.
                    if (arrived.incrementAndGet() == 2) bothArrived.complete(Unit)
                    // Holds the first request until the second arrives, so both get their 401
                    // before any refresh has finished.
                    bothArrived.await()
                    respond("", HttpStatusCode.Unauthorized)
                }
            }
        }

        // Two concurrent calls on the same core, both starting with the stale token.
        val results = List(2) { async { core.request<Unit>(HttpMethod.Get, "/v1/senior/config") } }.awaitAll()

        assertEquals(List(2) { ApiResult.Success(Unit) }, results)
        // Only one refresh serves both 401s, so the second caller waits for the first caller's
        // refresh instead of starting its own.
        assertEquals(1, refreshes.get())
    }

    @Test
    fun failedAnswersBecomeProblemsAndNoAnswerANetworkError() = runBlocking {
        val core = core(MemoryTokens(null)) { request ->
            when (request.url.encodedPath) {
                "/v1/used" -> json("""{"status":409,"code":"code_used","title":"Used"}""", HttpStatusCode.Conflict)
                "/v1/broken" -> respond("<html>bad gateway</html>", HttpStatusCode.BadGateway)
                else -> throw IOException("offline")
            }
        }

        val used = core.request<Unit>(HttpMethod.Get, "/v1/used")
        val broken = core.request<Unit>(HttpMethod.Get, "/v1/broken")
        val offline = core.request<Unit>(HttpMethod.Get, "/v1/offline")

        // A JSON problem body is decoded as given, with status, code and title taken from the
        // body.
        assertEquals(ApiResult.Failure(ProblemDetails(409, "code_used", "Used")), used)
        // A non-JSON body holds no problem to read, so the code is built from the HTTP status,
        // here 502 giving http_502.
        assertEquals("http_502", (broken as ApiResult.Failure).code)
        assertEquals(502, broken.status)
        // The IOException thrown by the engine is kept as the NetworkError cause.
        assertTrue((offline as ApiResult.NetworkError).cause is IOException)
    }
}
