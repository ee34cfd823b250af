package app.aldebex.senior.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.aldebex.senior.core.Heard
import app.aldebex.senior.core.VoiceError
import app.aldebex.senior.core.VoiceInput
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.vosk.Model
import org.vosk.Recognizer

/**
 * On-device listening with Vosk. The microphone is captured with [AudioRecord] at [RATE] and fed
 * to two recognisers at once: one limited to the command phrases of [setGrammar] and one for free
 * speech. [TranscriptChooser] picks the reading. Unless the grammar reading is certain, the
 * captured audio also goes to the cloud transcriber when it is enabled, whose text then wins.
 *
 * Available only while [VoskEngine] holds a loaded model; without one the caller falls back to
 * the platform recogniser. Like the platform input, every callback arrives on the main thread
 * and each attempt is answered once at most: a cancelled or replaced attempt never reports.
 */
class VoskVoiceInput(
    context: Context,
    private val engine: VoskEngine,
    /** The cloud transcriber, read at the end of each attempt; null when there is none. */
    private val transcriber: () -> CloudTranscriber?,
) : VoiceInput {

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /** The command phrases for the grammar recogniser. */
    @Volatile private var phrases: List<String> = emptyList()

    /** The current attempt; touched on the main thread only. */
    private var session: Session? = null

    /** The microphone latch of the latest attempt, kept after it is cancelled; main thread only. */
    private var lastMicReleased: CountDownLatch? = null

    override fun isAvailable(): Boolean = engine.model() != null

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    override fun setGrammar(phrases: List<String>) {
        this.phrases = phrases
    }

    override fun start(listener: VoiceInput.Listener) {
        if (!hasPermission()) return listener.onError(VoiceError.NO_PERMISSION)
        val model = engine.model() ?: return listener.onError(VoiceError.UNAVAILABLE)
        // The previous attempt's microphone must be released before this one opens it.
        val previous = lastMicReleased
        cancel()
        val s = Session(listener)
        session = s
        lastMicReleased = s.micReleased
        Thread({
            previous?.await(MIC_HANDOVER_MS, TimeUnit.MILLISECONDS)
            s.run(model, phrases)
        }, "fanoos-vosk-listen").start()
    }

    /** Ends the capture; what was heard so far is still recognised and reported. */
    override fun stop() {
        session?.stopping = true
    }

    override fun cancel() {
        val s = session ?: return
        s.cancelled = true
        main.removeCallbacksAndMessages(s)
        session = null
    }

    /** One attempt: captures on its own thread and reports through [post] and [finish]. */
    private inner class Session(val listener: VoiceInput.Listener) {
        @Volatile var stopping = false
        @Volatile var cancelled = false
        private var done = false

        /** Counted down once this attempt no longer holds the microphone. */
        val micReleased = CountDownLatch(1)

        private fun live(): Boolean = !done && session === this

        /** A callback on the main thread, dropped once the attempt is over. */
        fun post(deliver: (VoiceInput.Listener) -> Unit) {
            main.postAtTime({ if (live()) deliver(listener) }, this, SystemClock.uptimeMillis())
        }

        /** The one final answer of the attempt. */
        fun finish(deliver: (VoiceInput.Listener) -> Unit) {
            main.post {
                if (!live()) return@post
                done = true
                main.removeCallbacksAndMessages(this)
                session = null
                deliver(listener)
            }
        }

        fun run(model: Model, phrases: List<String>) {
            try {
                val (grammar, free, pcm) = capture(model, phrases) ?: return
                if (cancelled) return
                val local = TranscriptChooser.local(grammar, free)
                val cloud = transcriber()?.takeIf { it.enabled() }
                val heard = if (cloud != null && pcm.hasSpeechSoFar && !TranscriptChooser.grammarIsSure(grammar)) {
                    // The wait is announced only once it is noticeable.
                    main.postAtTime({ if (live()) listener.onWorking() }, this, SystemClock.uptimeMillis() + WORKING_AFTER_MS)
                    val server = runCatching {
                        runBlocking { withTimeoutOrNull(CLOUD_WAIT_MS) { cloud.transcribe(pcm.toArray(), RATE, phrases) } }
                    }.getOrNull()
                    TranscriptChooser.withServer(local, server)
                } else local
                finish { if (heard == null) it.onError(VoiceError.NO_MATCH) else it.onHeard(heard) }
            } catch (e: Exception) {
                VoiceLog.w("vosk listen failed: ${e.javaClass.simpleName}: ${e.message}")
                finish { it.onError(VoiceError.OTHER) }
            } finally {
                micReleased.countDown()
            }
        }

        /**
         * Records until the free recogniser ends an utterance with text, [stop], [MAX_LISTEN_MS],
         * or [NO_SPEECH_MS] without speech. Null when the attempt already ended (cancelled, or no
         * microphone or recogniser, reported here).
         */
        private fun capture(model: Model, phrases: List<String>): Triple<RecognizerResult?, List<RecognizerResult>, PcmBuffer>? {
            // Without phrases there is no grammar recogniser, and the free one alone decides.
            val grammarRecognizer = if (phrases.isEmpty()) null else Recognizer(model, RATE.toFloat(), grammarJson(phrases)).apply { setWords(true) }
            try {
                Recognizer(model, RATE.toFloat()).use { freeRecognizer ->
                    freeRecognizer.setMaxAlternatives(TranscriptChooser.MAX_ALTERNATIVES)
                    val record = openRecord() ?: run {
                        finish { it.onError(VoiceError.UNAVAILABLE) }
                        return null
                    }
                    val pcm = PcmBuffer((RATE * MAX_LISTEN_MS / 1000).toInt())
                    val chunk = ShortArray(RATE / 10) // 100 ms
                    var grammarSegment: String? = null
                    var freeSegment: String? = null
                    try {
                        val started = SystemClock.elapsedRealtime()
                        record.startRecording()
                        post { it.onReady() }
                        while (!cancelled && !stopping) {
                            val n = record.read(chunk, 0, chunk.size)
                            // A read of 0 or less means the recording stopped or failed.
                            if (n <= 0) break
                            pcm.add(chunk, n)
                            val level = level(chunk, n)
                            post { it.onLevel(level) }
                            // The grammar recogniser may close a segment on noise; only a segment
                            // with text is kept.
                            if (grammarRecognizer?.acceptWaveForm(chunk, n) == true) {
                                val result = grammarRecognizer.result
                                if (textOf(result).isNotBlank()) grammarSegment = result
                            }
                            if (freeRecognizer.acceptWaveForm(chunk, n)) {
                                val result = freeRecognizer.result
                                if (freeResults(result).isNotEmpty()) {
                                    // The end of an utterance with words in it ends the listening.
                                    freeSegment = result
                                    pcm.hasSpeechSoFar = true
                                    break
                                }
                            } else {
                                val partial = partialOf(freeRecognizer.partialResult)
                                if (partial.isNotBlank()) {
                                    pcm.hasSpeechSoFar = true
                                    post { it.onPartial(partial) }
                                }
                            }
                            val elapsed = SystemClock.elapsedRealtime() - started
                            if (elapsed >= MAX_LISTEN_MS || (!pcm.hasSpeechSoFar && elapsed >= NO_SPEECH_MS)) break
                        }
                    } finally {
                        runCatching { record.stop() }
                        record.release()
                        micReleased.countDown()
                    }
                    if (cancelled) return null
                    val grammar = (grammarSegment ?: grammarRecognizer?.finalResult)?.let(::grammarResult)
                    val free = freeResults(freeSegment ?: freeRecognizer.finalResult)
                    return Triple(grammar, free, pcm)
                }
            } finally {
                grammarRecognizer?.close()
            }
        }
    }

    /** A recorder at [RATE], 16-bit mono, or null when the microphone cannot be opened. */
    private fun openRecord(): AudioRecord? {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Half a second of audio, or the device minimum when that is larger.
        val bytes = maxOf(min, RATE)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes,
            )
        }.getOrNull() ?: return null
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return null
        }
        return record
    }

    companion object {
        /** Vosk models and the cloud transcriber take 16 kHz audio. */
        const val RATE = 16_000

        /** Hard stop on any attempt, as for the platform recogniser. */
        const val MAX_LISTEN_MS = 15_000L

        /** Listening ends when nothing has been said for this long. */
        const val NO_SPEECH_MS = 6_000L

        /** The longest wait for the cloud transcript. */
        const val CLOUD_WAIT_MS = 6_000L

        /** The cloud wait is announced through onWorking after this long. */
        const val WORKING_AFTER_MS = 1_200L

        /** How long a new attempt waits for the previous one to give up the microphone. */
        const val MIC_HANDOVER_MS = 1_000L

        /** Vosk's grammar: the phrases plus the catch-all that marks speech outside them. */
        private fun grammarJson(phrases: List<String>): String =
            JsonArray((phrases.distinct() + "[unk]").map(::JsonPrimitive)).toString()

        /** The input level 0..1: about -50 dBFS (quiet room) to -10 dBFS (close loud voice). */
        private fun level(chunk: ShortArray, n: Int): Float {
            var sum = 0.0
            for (i in 0 until n) sum += chunk[i].toDouble() * chunk[i]
            val rms = sqrt(sum / n)
            if (rms < 1.0) return 0f
            val db = 20 * log10(rms / Short.MAX_VALUE)
            return ((db + 50) / 40).toFloat().coerceIn(0f, 1f)
        }

        private fun json(result: String): JsonObject = Json.parseToJsonElement(result).jsonObject

        private fun textOf(result: String): String =
            json(result)["text"]?.jsonPrimitive?.contentOrNull.orEmpty()

        private fun partialOf(result: String): String =
            json(result)["partial"]?.jsonPrimitive?.contentOrNull.orEmpty()

        /**
         * A grammar result with words: `{"result":[{"conf":0.97,…}],"text":"…"}`. The
         * confidence is the mean word confidence, null when no words were returned.
         */
        fun grammarResult(result: String): RecognizerResult {
            val o = json(result)
            val text = o["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val confs = (o["result"] as? JsonArray).orEmpty()
                .mapNotNull { it.jsonObject["conf"]?.jsonPrimitive?.floatOrNull }
            return RecognizerResult(
                text = text,
                confidence = if (confs.isEmpty()) null else confs.average().toFloat(),
                hasUnknown = text.split(' ').any { it == "[unk]" },
            )
        }

        /**
         * A free result with alternatives: `{"alternatives":[{"confidence":…,"text":"…"},…]}`.
         * Vosk's alternative scores are not on a 0..1 scale, so no confidence is kept.
         */
        fun freeResults(result: String): List<RecognizerResult> {
            val o = json(result)
            val texts = (o["alternatives"] as? JsonArray)
                ?.map { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
                ?: listOf(o["text"]?.jsonPrimitive?.contentOrNull.orEmpty())
            return texts.filter { it.isNotBlank() }.map { RecognizerResult(it) }
        }
    }
}
