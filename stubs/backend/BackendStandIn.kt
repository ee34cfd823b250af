// The backend stand-in (stubs/backend): a small in-memory replacement of the app's backend, served
// by Ktor's CIO server on a localhost port, for tests and local runs. It serves exactly the
// endpoints the network library (app.aldebex.network) calls. Test code only; the app never
// depends on it.
package app.aldebex.stubs.backend

import app.aldebex.model.ActorKind
import app.aldebex.model.AppConfig
import app.aldebex.model.HealthStatus
import app.aldebex.model.ProblemDetails
import app.aldebex.model.aldebexJson
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking

/**
 * The backend stand-in: [start] serves [backend] on a free localhost port (or a given one) and
 * returns its base URL, which the app takes as its debug backend URL.
 */
class BackendStandIn(
    accessTokenTtlMs: Long = 15 * 60_000L,
    clock: () -> Long = System::currentTimeMillis,
) {
    val backend = Backend(accessTokenTtlMs, clock)
    private var server: EmbeddedServer<*, *>? = null

    /** Starts serving on [port] (0: a free one) and returns the base URL, e.g. `http://127.0.0.1:41234`. */
    fun start(port: Int = 0): String {
        val started = embeddedServer(CIO, port = port, host = HOST) { module(backend) }.start(wait = false)
        server = started
        val bound = runBlocking { started.engine.resolvedConnectors().first().port }
        return "http://$HOST:$bound"
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    private companion object {
        const val HOST = "127.0.0.1"
    }
}

/** Runs the stand-in alone: `[port]` (default: a free one); prints its URL and serves until killed. */
fun main(args: Array<String>) {
    val url = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in at $url")
    Thread.currentThread().join()
}

private fun Application.module(backend: Backend) {
    install(WebSockets)
    // A refusal anywhere below becomes its ProblemDetails answer.
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (p: Problem) {
            call.respondText(
                aldebexJson.encodeToString(ProblemDetails.serializer(), p.details),
                ContentType("application", "problem+json"),
                HttpStatusCode.fromValue(p.details.status),
            )
        }
    }
    routing {
        systemRoutes()
        authRoutes(backend)
        seniorRoutes(backend)
        familyRoutes(backend)
        talkRoutes(backend)
        mediaRoutes(backend)
        aiRoutes(backend)
        aiStandInRoutes(backend)
        realtimeRoutes(backend)
        talkRelay(backend)
    }
}

/** `/health` and `/v1/config`, both without a session. */
private fun Route.systemRoutes() {
    get("/health") { call.reply(HealthStatus("ok")) }
    get("/v1/config") { call.reply(AppConfig()) }
}

// --- helpers shared by the routes -------------------------------------------------------------

/** A refusal, answered as `application/problem+json` with [details]. */
class Problem(val details: ProblemDetails) : RuntimeException(details.title)

fun problem(status: Int, code: String, title: String, detail: String? = null): Nothing =
    throw Problem(ProblemDetails.of(status, code, title, detail))

/** The owner of the call's bearer token; 401 without a working one. */
fun Backend.principalOf(call: ApplicationCall): Principal =
    principalOf(call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer "))

/** The calling senior's id; 403 for a family member's token. */
fun Backend.seniorIdOf(call: ApplicationCall): String {
    val principal = principalOf(call)
    if (principal.kind != ActorKind.SENIOR) problem(403, "forbidden", "Only the senior's device may call this")
    return principal.id
}

/** The calling family member; 403 for a senior's token. */
fun Backend.memberOf(call: ApplicationCall): Member {
    val principal = principalOf(call)
    if (principal.kind != ActorKind.FAMILY) problem(403, "forbidden", "Only a family member may call this")
    return memberOf(principal.id)
}

/** The JSON body as [T]; 400 when it does not decode. */
suspend inline fun <reified T> ApplicationCall.body(): T = try {
    aldebexJson.decodeFromString<T>(receiveText())
} catch (e: IllegalArgumentException) {
    problem(400, "validation_failed", "Invalid request body", e.message)
}

/** Answers [value] as JSON; Unit answers 204 without a body. */
suspend inline fun <reified T> ApplicationCall.reply(value: T, status: HttpStatusCode = HttpStatusCode.OK) {
    if (value is Unit) respond(HttpStatusCode.NoContent)
    else respondText(aldebexJson.encodeToString(value), ContentType.Application.Json, status)
}

/**
 * Runs [work] once per Idempotency-Key that [owner] sends to this method and path, and answers
 * its result; a repeat with the same key gets the first answer without running [work] again. A
 * refused attempt is not kept, so it can be retried.
 */
suspend inline fun <reified T> ApplicationCall.replyOnce(
    backend: Backend,
    owner: String,
    status: HttpStatusCode = HttpStatusCode.OK,
    crossinline work: () -> T,
) {
    val key = request.headers["Idempotency-Key"]?.let { "$owner ${request.httpMethod.value} ${request.path()} $it" }
    val body = backend.locked {
        backend.replay(key) ?: aldebexJson.encodeToString(work()).also { backend.remember(key, it) }
    }
    if (T::class == Unit::class) respond(HttpStatusCode.NoContent)
    else respondText(body, ContentType.Application.Json, status)
}
