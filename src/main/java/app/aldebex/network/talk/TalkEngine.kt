package app.aldebex.network.talk

import app.aldebex.model.TalkMode
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The audio of a live talk session over [channel]: captures from [mic] in 20 ms reads, sends
 * them in 40 ms frames while [setCanSend]'s check allows, and plays the other end's frames on
 * [sink] through a jitter buffer, together with local cue tones.
 *
 * In [TalkMode.PTT] only one side speaks at a time, so the buffer holds more audio before
 * playing (smoother, later); a [TalkMode.CALL] keeps it short.
 */
class TalkEngine(
    private val channel: VoiceChannel,
    private val mode: TalkMode,
    private val mic: TalkMic,
    private val sink: SpeakerSink,
    private val clock: () -> Long,
) {
    /** Counters of the session's audio, for the log. */
    data class Stats(
        val framesOut: Long = 0,
        val bytesOut: Long = 0,
        val framesIn: Long = 0,
        val bytesIn: Long = 0,
        /** Frames played out on the speaker. */
        val played: Long = 0,
        /** Times the speaker ran dry while the other end was still sending. */
        val gaps: Long = 0,
        /** Variation in the arrival of the other end's frames. */
        val jitterMs: Int = 0,
        /** Audio waiting in the jitter buffer. */
        val bufferMs: Int = 0,
        /** The channel's last round trip; null until measured. */
        val rttMs: Long? = null,
        val codecOut: String = "",
        val codecIn: String = "",
        /** The microphone's effects, e.g. `aec+ns`. */
        val effects: String = "",
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var canSend: () -> Boolean = { false }
    @Volatile private var tap: ((ShortArray) -> Unit)? = null
    @Volatile private var closed = false

    private val _stats = MutableStateFlow(Stats())
    val stats: StateFlow<Stats> = _stats.asStateFlow()

    private val _hearing = MutableStateFlow(false)

    /** The other end's voice is coming through now. */
    val hearing: StateFlow<Boolean> = _hearing.asStateFlow()

    private val _level = MutableStateFlow(0f)

    /** The microphone's loudness, 0 (-60 dBFS or quieter) to 1 (full scale); 0 while closed. */
    val level: StateFlow<Float> = _level.asStateFlow()

    private val framesOut = AtomicLong()
    private val bytesOut = AtomicLong()
    private val framesIn = AtomicLong()
    private val bytesIn = AtomicLong()
    private val played = AtomicLong()
    private val gaps = AtomicLong()

    // Capture: the frame being filled, guarded by itself.
    private val pending = ShortArray(FRAME_SAMPLES)
    private var pendingCount = 0
    @Volatile private var capturing = false
    @Volatile private var captureThread: Thread? = null

    // Playback: the other end's frames in arrival order, and the cues to play before them.
    private val buffer = ConcurrentLinkedQueue<Pair<Long, ShortArray>>()
    private val buffered = AtomicInteger()
    private val cues = ConcurrentLinkedQueue<ShortArray>()
    private var playbackThread: Thread? = null
    @Volatile private var lastFrameAt = 0L
    @Volatile private var lastVoiceAt = 0L
    private var jitter = 0.0

    private val prebufferSamples = (if (mode == TalkMode.PTT) PTT_PREBUFFER_MS else CALL_PREBUFFER_MS) * SAMPLES_PER_MS

    /** Whether audio may go out now; checked for every frame. */
    fun setCanSend(check: () -> Boolean) {
        canSend = check
    }

    /** Every 20 ms read of the microphone goes to [tap] as well, until it is set to null. */
    fun setPcmTap(tap: ((ShortArray) -> Unit)?) {
        this.tap = tap
    }

    /** Opens the speaker and starts playing the other end's audio, the cues and the counters. */
    @Synchronized
    fun startPlayback() {
        if (closed || playbackThread != null) return
        scope.launch { channel.audio.collect { receive(it) } }
        scope.launch {
            var tick = 0
            while (isActive) {
                _hearing.value = lastVoiceAt > 0 && clock() - lastVoiceAt < HEARING_HOLD_MS
                if (tick++ % 10 == 0) _stats.value = snapshot()
                delay(100)
            }
        }
        playbackThread = Thread({ playLoop() }, "fanoos-talk-playback").also { it.start() }
    }

    /** Opens the microphone and starts sending; false when it cannot be opened. */
    @Synchronized
    fun startCapture(): Boolean {
        if (closed) return false
        if (capturing) return true
        // The previous reader closes its microphone within one read.
        captureThread?.join(200)
        if (!mic.open()) return false
        synchronized(pending) { pendingCount = 0 }
        capturing = true
        captureThread = Thread({ captureLoop() }, "fanoos-talk-capture").also { it.start() }
        return true
    }

    /** Stops the microphone; a frame not yet full stays until [flush]. */
    fun stopCapture() {
        capturing = false
        _level.value = 0f
    }

    /** Sends the frame in progress now, though it is not full. */
    fun flush() {
        // After stopCapture the microphone's last read is waited for, so its words go out too.
        if (!capturing) captureThread?.join(100)
        synchronized(pending) {
            if (pendingCount > 0) send(pending.copyOf(pendingCount))
            pendingCount = 0
        }
    }

    /** True when every captured frame has been handed to the socket. */
    val backlogEmpty: Boolean
        get() = synchronized(pending) { pendingCount == 0 } && channel.audioBacklog == 0

    /** Plays [pcm] (at [VoiceChannel.SAMPLE_RATE]) on the speaker before the other end's next audio. */
    fun cue(pcm: ShortArray) {
        cues.add(pcm)
    }

    /** Stops everything and releases the microphone and the speaker. */
    fun close() {
        closed = true
        capturing = false
        scope.cancel()
        _level.value = 0f
        _hearing.value = false
    }

    private fun captureLoop() {
        val read = ShortArray(READ_SAMPLES)
        try {
            while (capturing && !closed) {
                val n = mic.read(read)
                if (n <= 0) break
                val chunk = if (n == read.size) read.copyOf() else read.copyOf(n)
                _level.value = levelOf(chunk)
                tap?.invoke(chunk)
                synchronized(pending) {
                    var at = 0
                    while (at < chunk.size) {
                        val take = minOf(chunk.size - at, pending.size - pendingCount)
                        System.arraycopy(chunk, at, pending, pendingCount, take)
                        pendingCount += take
                        at += take
                        if (pendingCount == pending.size) {
                            send(pending.copyOf())
                            pendingCount = 0
                        }
                    }
                }
            }
        } finally {
            capturing = false
            _level.value = 0f
            mic.close()
        }
    }

    private fun send(frame: ShortArray) {
        if (!canSend()) return
        if (channel.sendAudio(frame)) {
            framesOut.incrementAndGet()
            bytesOut.addAndGet(frame.size * 2L)
        }
    }

    private fun receive(frame: ShortArray) {
        val now = clock()
        framesIn.incrementAndGet()
        bytesIn.addAndGet(frame.size * 2L)
        // Interarrival jitter as RTP reckons it: how far each gap between frames strays from the
        // length of audio the frame holds, smoothed over 16 frames. A pause in speech starts over.
        val before = lastFrameAt
        if (before > 0 && now - before < SPURT_GAP_MS) {
            val strayed = abs((now - before) - frame.size / SAMPLES_PER_MS.toDouble())
            jitter += (strayed - jitter) / 16
        }
        lastFrameAt = now
        if (levelOf(frame) > VOICE_LEVEL) lastVoiceAt = now
        buffer.add(now to frame)
        buffered.addAndGet(frame.size)
    }

    private fun playLoop() {
        if (!sink.open()) return
        var playing = false
        try {
            while (!closed) {
                val cue = cues.poll()
                if (cue != null) {
                    sink.write(cue)
                    continue
                }
                if (!playing) {
                    // Starts once enough is buffered, or when what is buffered has waited as long
                    // (the other end paused after a short burst).
                    val oldest = buffer.peek()
                    playing = buffered.get() >= prebufferSamples ||
                        (oldest != null && clock() - oldest.first >= prebufferSamples / SAMPLES_PER_MS)
                    if (!playing) {
                        Thread.sleep(5)
                        continue
                    }
                }
                val next = buffer.poll()
                if (next == null) {
                    // Ran dry: a gap when the other end is still sending, the end of speech when not.
                    if (clock() - lastFrameAt < SPURT_GAP_MS) gaps.incrementAndGet()
                    playing = false
                    continue
                }
                buffered.addAndGet(-next.second.size)
                sink.write(next.second)
                played.incrementAndGet()
            }
        } finally {
            sink.close()
        }
    }

    private fun snapshot(): Stats {
        val outCount = framesOut.get()
        val inCount = framesIn.get()
        return Stats(
            framesOut = outCount,
            bytesOut = bytesOut.get(),
            framesIn = inCount,
            bytesIn = bytesIn.get(),
            played = played.get(),
            gaps = gaps.get(),
            jitterMs = jitter.toInt(),
            bufferMs = buffered.get() / SAMPLES_PER_MS,
            rttMs = channel.rttMs,
            codecOut = if (outCount > 0) CODEC else "",
            codecIn = if (inCount > 0) CODEC else "",
            effects = mic.effects,
        )
    }

    companion object {
        private const val SAMPLES_PER_MS = VoiceChannel.SAMPLE_RATE / 1000
        private const val READ_SAMPLES = 20 * SAMPLES_PER_MS
        private const val FRAME_SAMPLES = 40 * SAMPLES_PER_MS
        private const val PTT_PREBUFFER_MS = 240
        private const val CALL_PREBUFFER_MS = 80
        private const val SPURT_GAP_MS = 200L
        private const val HEARING_HOLD_MS = 400L
        private const val VOICE_LEVEL = 0.25f
        private const val CODEC = "pcm16/16000"

        /**
         * The floor chime: two notes going up when the other end takes the floor ([rising]),
         * down when it is given back.
         */
        fun chime(rising: Boolean): ShortArray {
            val notes = listOf(784 to 90, 1175 to 140)
            return Tones.notes(if (rising) notes else notes.reversed(), VoiceChannel.SAMPLE_RATE, 0.5)
        }

        /** Loudness on a 60 dB scale: -60 dBFS or quieter is 0, full scale is 1. */
        internal fun levelOf(pcm: ShortArray): Float {
            if (pcm.isEmpty()) return 0f
            var sum = 0.0
            for (s in pcm) sum += s.toDouble() * s
            val rms = sqrt(sum / pcm.size) / Short.MAX_VALUE
            if (rms <= 0.0) return 0f
            return ((20 * log10(rms) + 60) / 60).toFloat().coerceIn(0f, 1f)
        }
    }
}
