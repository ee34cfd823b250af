// The backend stand-in (stubs/backend): the senior's realtime WebSocket. Every change that
// concerns a senior is pushed as a RealtimeEnvelope text frame to each of its open connections.
package app.aldebex.stubs.backend

import app.aldebex.model.ApiPaths
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.aldebexJson
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** The open realtime connections per senior, each fed through its own unbounded queue. */
class RealtimeHub {
    private val connections = ConcurrentHashMap<String, MutableSet<Channel<RealtimeEnvelope>>>()

    /** Queues [envelope] for every connection of [seniorId]; never blocks. */
    fun push(seniorId: String, envelope: RealtimeEnvelope) {
        connections[seniorId]?.forEach { it.trySend(envelope) }
    }

    fun open(seniorId: String): Channel<RealtimeEnvelope> =
        Channel<RealtimeEnvelope>(Channel.UNLIMITED).also {
            connections.computeIfAbsent(seniorId) { ConcurrentHashMap.newKeySet() }.add(it)
        }

    fun close(seniorId: String, queue: Channel<RealtimeEnvelope>) {
        connections[seniorId]?.remove(queue)
        queue.close()
    }
}

private val Queue = AttributeKey<Pair<String, Channel<RealtimeEnvelope>>>("realtime.queue")

/**
 * [ApiPaths.Device.REALTIME]: the handshake carries the senior's bearer token and is refused with
 * 401 before the upgrade when the token does not work, so the client refreshes and reconnects.
 * The queue is opened before the upgrade, so nothing pushed after the client sees the connection
 * open is lost. The senior sends nothing; reading only notices the close.
 */
fun Route.realtimeRoutes(backend: Backend) {
    route(ApiPaths.Device.REALTIME) {
        (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
            val seniorId = backend.locked { backend.seniorIdOf(call) }
            call.attributes.put(Queue, seniorId to backend.realtime.open(seniorId))
        }
        webSocket {
            val (seniorId, queue) = call.attributes[Queue]
            val writer = launch {
                for (envelope in queue) {
                    send(Frame.Text(aldebexJson.encodeToString(RealtimeEnvelope.serializer(), envelope)))
                }
            }
            try {
                for (frame in incoming) Unit
            } finally {
                writer.cancel()
                backend.realtime.close(seniorId, queue)
            }
        }
    }
}
