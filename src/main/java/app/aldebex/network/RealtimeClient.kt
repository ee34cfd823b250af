package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.RealtimeEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The senior's push connection: a WebSocket to [ApiPaths.Device.REALTIME] on the shared
 * [httpClient] that delivers each text frame as a [RealtimeEnvelope]. While started it keeps
 * the connection up: it waits for a session when signed out, reconnects with a growing pause
 * (1 s up to 30 s) after a failure or a close, and, when the server refuses the handshake with
 * 401, asks [refreshSession] for a new token once and reconnects with it straight away.
 */
class RealtimeClient(
    private val httpClient: HttpClient,
    private val baseUrl: BaseUrlProvider,
    private val tokens: TokenStore,
    private val scope: CoroutineScope,
    private val json: Json,
    private val refreshSession: suspend () -> Boolean,
) {
    private val envelopeFlow = MutableSharedFlow<RealtimeEnvelope>(extraBufferCapacity = 64)
    private val connectedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var job: Job? = null

    /** Every envelope the server pushes, to all collectors; none are kept for late ones. */
    val envelopes: SharedFlow<RealtimeEnvelope> = envelopeFlow.asSharedFlow()

    /** One emission each time the connection opens, the first time and after every reconnect. */
    val connected: SharedFlow<Unit> = connectedFlow.asSharedFlow()

    /** Starts keeping the connection up; does nothing while already started. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch { run() }
    }

    /** Closes the connection and stops reconnecting. */
    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun run() {
        var pause = MIN_PAUSE_MS
        var refreshed = false
        while (true) {
            val token = tokens.get()?.accessToken
            if (token == null) {
                // Signed out: nothing to connect with until a session is stored.
                tokens.flow.first { it != null }
                continue
            }
            try {
                httpClient.webSocket(
                    urlString = webSocketUrl(baseUrl.baseUrl(), ApiPaths.Device.REALTIME),
                    request = {
                        header(HttpHeaders.Authorization, "Bearer $token")
                        header("X-Aldebex-Caps", "talk")
                    },
                ) {
                    pause = MIN_PAUSE_MS
                    refreshed = false
                    connectedFlow.emit(Unit)
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        // A frame that does not decode (e.g. a payload kind this app does not
                        // know) is skipped; the connection stays up.
                        val envelope = runCatching {
                            json.decodeFromString(RealtimeEnvelope.serializer(), frame.readText())
                        }.getOrNull() ?: continue
                        envelopeFlow.emit(envelope)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: WebSocketException) {
                // Ktor reports a refused handshake as "... expected status code 101 but was 401".
                // An expired access token gets one refresh; a rejected refresh clears the tokens,
                // and the loop then waits for a new session.
                if (!refreshed && e.message?.endsWith(" 401") == true) {
                    refreshed = true
                    if (refresh()) continue
                }
            } catch (e: Exception) {
                // Offline, or the connection broke off: try again after the pause.
            }
            delay(pause)
            pause = (pause * 2).coerceAtMost(MAX_PAUSE_MS)
        }
    }

    private suspend fun refresh(): Boolean = try {
        refreshSession()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val MIN_PAUSE_MS = 1_000L
        const val MAX_PAUSE_MS = 30_000L
    }
}
