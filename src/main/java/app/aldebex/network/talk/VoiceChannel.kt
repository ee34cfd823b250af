package app.aldebex.network.talk

import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The voice channel of one talk session: a WebSocket to [url] (the ticket's voice path on the
 * backend) that opens with the ticket's [token] as bearer.
 *
 * Text frames carry JSON: this end sends [TalkSignal]s and a ping every few seconds; the server
 * sends the session each time it changes (delivered on [state]), the pong to each ping, and the
 * other end's signals, which this end does not use. Binary frames carry audio both ways: 16-bit
 * little-endian PCM, mono, at [SAMPLE_RATE].
 *
 * While started the channel keeps the connection up: after a drop it reconnects with a growing
 * pause and reports [Link.RECONNECTING]; when it has not reopened within [GIVE_UP_MS], or the
 * server refuses the handshake (the token is unknown or the session is over), it reports
 * [Link.LOST] and stops.
 */
class VoiceChannel(
    private val http: HttpClient,
    private val url: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
) {
    /** The state of the connection. */
    enum class Link {
        /** Connected: signals and audio go through. */
        OPEN,

        /** Not connected and trying to be, also before the first connection. */
        RECONNECTING,

        /** Given up or closed; nothing goes through any more. */
        LOST,
    }

    private val _link = MutableStateFlow(Link.RECONNECTING)
    val link: StateFlow<Link> = _link.asStateFlow()

    // Not a StateFlow, so no update is merged away: each floor change reaches the collector.
    private val _state = MutableSharedFlow<TalkSession?>(replay = 1, extraBufferCapacity = 64)

    /** The session as the server last reported it, then every later update in order. */
    val state: SharedFlow<TalkSession?> = _state.asSharedFlow()

    private val _audio = MutableSharedFlow<ShortArray>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** The other end's audio, one received frame at a time; frames nobody collects are dropped. */
    internal val audio: SharedFlow<ShortArray> = _audio.asSharedFlow()

    /** Frames waiting to be written; signals wait through a reconnect, audio does not. */
    private val queue = Channel<Frame>(Channel.UNLIMITED)
    private val queuedAudio = AtomicInteger(0)

    /** A signal taken from [queue] whose write did not complete; it goes out first on the next connection. */
    @Volatile private var resend: Frame? = null

    /** Audio frames handed to [sendAudio] and not yet written to the socket. */
    internal val audioBacklog: Int
        get() = queuedAudio.get()

    /** The last ping's round trip, or null before the first pong. */
    @Volatile internal var rttMs: Long? = null
        private set

    private var job: Job? = null

    /** Connects and keeps the connection up until [close] or [Link.LOST]; a second call does nothing. */
    @Synchronized
    fun start() {
        if (job != null || _link.value == Link.LOST) return
        job = scope.launch { run() }
    }

    /** Closes the connection for good; the link becomes [Link.LOST]. */
    @Synchronized
    fun close() {
        job?.cancel()
        job = null
        queue.close()
        _link.value = Link.LOST
    }

    /** Queues [signal]; it goes out as soon as the channel is open. */
    fun send(signal: TalkSignal) {
        queue.trySend(Frame.Text(aldebexJson.encodeToString(TalkSignal.serializer(), signal)))
    }

    /**
     * Queues one frame of audio; false, and the frame is dropped, while the channel is not open,
     * so no stale speech arrives after a reconnect.
     */
    internal fun sendAudio(pcm: ShortArray): Boolean {
        if (_link.value != Link.OPEN) return false
        queuedAudio.incrementAndGet()
        if (queue.trySend(Frame.Binary(true, Pcm.toBytes(pcm))).isFailure) {
            queuedAudio.decrementAndGet()
            return false
        }
        return true
    }

    private suspend fun run() {
        var pause = MIN_PAUSE_MS
        // When the link last dropped; null while it is open or has not been open yet.
        var downSince: Long? = null
        while (true) {
            try {
                http.webSocket(
                    urlString = url,
                    request = { header(HttpHeaders.Authorization, "Bearer $token") },
                ) {
                    _link.value = Link.OPEN
                    downSince = null
                    pause = MIN_PAUSE_MS
                    val writer = launch {
                        resend?.let { send(it); resend = null }
                        for (frame in queue) {
                            try {
                                send(frame)
                            } catch (e: Throwable) {
                                if (frame is Frame.Text) resend = frame
                                throw e
                            } finally {
                                if (frame is Frame.Binary) queuedAudio.decrementAndGet()
                            }
                        }
                    }
                    val pinger = launch {
                        while (true) {
                            send(Frame.Text(ping(clock()).toString()))
                            delay(PING_MS)
                        }
                    }
                    try {
                        for (frame in incoming) receive(frame)
                    } finally {
                        writer.cancel()
                        pinger.cancel()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A refused handshake (Ktor: "... expected status code 101 but was 410", OkHttp:
                // "Expected HTTP 101 response but was '410 Gone'"): the token or the session is
                // gone, and trying again cannot help. Anything else (offline, or the connection
                // broke off) is tried again after the pause.
                if (e.message?.let { REFUSED.containsMatchIn(it) } == true) {
                    _link.value = Link.LOST
                    return
                }
            }
            val since = downSince ?: clock().also { downSince = it }
            if (clock() - since >= GIVE_UP_MS) {
                _link.value = Link.LOST
                return
            }
            _link.value = Link.RECONNECTING
            // Audio queued for the dropped connection would arrive late: it is dropped.
            dropQueuedAudio()
            delay(pause)
            pause = (pause * 2).coerceAtMost(MAX_PAUSE_MS)
        }
    }

    private suspend fun receive(frame: Frame) {
        when (frame) {
            is Frame.Binary -> _audio.tryEmit(Pcm.toShorts(frame.readBytes()))
            is Frame.Text -> {
                val obj = runCatching { aldebexJson.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: return
                if (obj["type"]?.jsonPrimitive?.content == PONG) {
                    obj["at"]?.jsonPrimitive?.longOrNull?.let { rttMs = clock() - it }
                    return
                }
                // The other end's signals do not decode as a session and are skipped.
                val session = runCatching { aldebexJson.decodeFromJsonElement(TalkSession.serializer(), obj) }.getOrNull() ?: return
                _state.emit(session)
            }
            else -> Unit
        }
    }

    private fun dropQueuedAudio() {
        val kept = mutableListOf<Frame>()
        while (true) {
            val frame = queue.tryReceive().getOrNull() ?: break
            if (frame is Frame.Binary) queuedAudio.decrementAndGet() else kept += frame
        }
        kept.forEach { queue.trySend(it) }
    }

    companion object {
        /** Samples per second of the audio frames, both ways. */
        const val SAMPLE_RATE = 16_000

        /** How long a dropped link may take to reopen before it counts as lost. */
        const val GIVE_UP_MS = 15_000L

        private const val MIN_PAUSE_MS = 500L
        private const val MAX_PAUSE_MS = 4_000L
        private const val PING_MS = 5_000L
        private const val PING = "ping"
        private const val PONG = "pong"
        private val REFUSED = Regex("101.* but was '?4\\d\\d")

        private fun ping(at: Long): JsonObject = buildJsonObject {
            put("type", JsonPrimitive(PING))
            put("at", at)
        }
    }
}

/** 16-bit little-endian PCM, the audio frames' byte form. */
internal object Pcm {
    fun toBytes(pcm: ShortArray): ByteArray {
        val out = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val v = pcm[i].toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    fun toShorts(bytes: ByteArray): ShortArray =
        ShortArray(bytes.size / 2) { i ->
            ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
        }
}
