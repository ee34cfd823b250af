package app.aldebex.senior.talk

import android.util.Log
import app.aldebex.senior.AppContainer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.vosk.Recognizer

/**
 * Spotting «قطع کن» in microphone audio during a live talk, using Vosk grammar recognition of
 * the Farsi hang-up phrases. Audio is handed in through [accept] and recognized on a background
 * thread. Best effort: it only works while audio is being fed.
 */
internal class HangupSpotter private constructor(
    private val recognizer: Recognizer,
    private val onHangup: () -> Unit,
) {
    /**
     * Bounded at 200 frames so a stalled recognizer cannot grow memory without limit; offer drops
     * frames beyond that instead of blocking the audio source.
     */
    private val queue = LinkedBlockingQueue<ShortArray>(200)

    @Volatile
    private var running = true

    private val thread = Thread({ loop() }, "fanoos-talk-spotter")

    init {
        thread.start()
    }

    /** Must not block: the frame is dropped when the queue is full. */
    fun accept(pcm: ShortArray) {
        if (running) queue.offer(pcm)
    }

    private fun loop() {
        // Recognize in fixed-size chunks so the recognizer updates the way Vosk expects.
        val chunk = ShortArray(1600)
        var filled = 0
        try {
            while (running) {
                // The timed poll lets the loop see close() within about 200 ms even when no audio
                // arrives.
                val pcm = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                var offset = 0
                while (offset < pcm.size) {
                    // A frame can span chunk boundaries, and its leftover samples stay in chunk
                    // for the next frame. With 1000-sample frames, the first fills 1000, the
                    // second adds 600 to complete the chunk, and its last 400 start the next one.
                    val take = minOf(pcm.size - offset, chunk.size - filled)
                    System.arraycopy(pcm, offset, chunk, filled, take)
                    filled += take
                    offset += take
                    if (filled == chunk.size) {
                        filled = 0
                        if (recognizer.acceptWaveForm(chunk, chunk.size) &&
                            isHangup(recognizer.result)
                        ) {
                            Log.i("FanoosTalk", "«قطع کن» heard")
                            // Clear running before the callback so accept drops any further
                            // frames, then return without touching the rest of the audio.
                            running = false
                            onHangup()
                            return
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Spotting is best effort: any failure just ends it.
        } finally {
            // Only this thread closes the recognizer, after the loop ends, so close() never frees
            // it while acceptWaveForm is running.
            runCatching { recognizer.close() }
        }
    }

    fun close() {
        running = false
    }

    companion object {
        /** The restricted grammar: the only phrases recognition may return. */
        val PHRASES = listOf("قطع کن", "قطعش کن", "تماس رو قطع کن")

        private val json = Json { ignoreUnknownKeys = true }

        /** True when the `text` of a recognizer result is exactly one of [PHRASES]. */
        fun isHangup(resultJson: String?): Boolean {
            val text = runCatching {
                // A null or malformed result gives empty text, which matches no phrase.
                json.parseToJsonElement(resultJson ?: "")
                    .jsonObject["text"]?.jsonPrimitive?.contentOrNull
            }.getOrNull().orEmpty()
            // Whitespace runs collapse to single spaces, so a transcript's spacing never decides
            // whether a phrase matches.
            val normalized = text.trim().replace("\\s+".toRegex(), " ")
            return normalized in PHRASES
        }

        /**
         * Null when it cannot start (model missing, recognizer unbuildable): talk works without
         * spotting.
         */
        fun create(c: AppContainer, onHangup: () -> Unit): HangupSpotter? = runCatching {
            // This return leaves create with null directly, without building a recognizer.
            val model = c.voskEngine.model() ?: return null
            // Vosk's grammar mode wants a JSON array of phrases, with an unknown-word catch-all
            // so non-phrase speech is rejected instead of forced into one of our phrases.
            val grammar = (PHRASES + "[unk]").joinToString(",", "[", "]") { "\"$it\"" }
            // The PCM given to accept must be at this rate; at 16 kHz, each 1600-sample chunk is
            // 100 ms.
            HangupSpotter(Recognizer(model, 16000f, grammar), onHangup)
        }.getOrNull()
    }
}
