package app.aldebex.senior.voice

import app.aldebex.model.AiAgentContext
import app.aldebex.model.AiAgentTurnRequest
import app.aldebex.model.AiBlock
import app.aldebex.model.AiContact
import app.aldebex.model.AiMessage
import app.aldebex.model.AiRole
import app.aldebex.model.AiStatus
import app.aldebex.network.AiApi
import app.aldebex.network.ApiResult
import app.aldebex.senior.assistant.AgentBlock
import app.aldebex.senior.assistant.AgentContext
import app.aldebex.senior.assistant.AgentMessage
import app.aldebex.senior.assistant.AgentRelay
import app.aldebex.senior.assistant.AgentTurn
import app.aldebex.senior.reader.CloudReader
import java.util.concurrent.CancellationException

/**
 * Client for the optional cloud AI helpers: agent relay, photo reader, transcriber and server
 * speech. Nothing is asked of the server unless [allowed] says so, and any failure yields
 * null (or false) instead of an error.
 */
class AiCloud(
    private val api: AiApi,
    private val allowed: suspend () -> Boolean,
    private val names: suspend () -> List<String> = { emptyList() },
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Agent turns relayed to the server: the last 40 messages, the screen name and up to 60 contacts. */
    val relay = object : AgentRelay {
        // May trigger a status request, subject to the status cache.
        override suspend fun available(): Boolean = has("agent")

        override suspend fun turn(messages: List<AgentMessage>, context: AgentContext): AgentTurn? {
            val request = AiAgentTurnRequest(
                messages.takeLast(40).map { message ->
                    AiMessage(
                        if (message.role == AgentMessage.Role.USER) AiRole.USER else AiRole.ASSISTANT,
                        message.content.map { toAi(it) },
                    )
                },
                AiAgentContext(
                    context.screen?.take(40),
                    context.contacts.take(60).map { AiContact(it.id.take(100), it.name.take(80)) },
                    context.now,
                    context.timeZone,
                    1,
                ),
            )
            // Thrown errors, HTTP failures and network failures all yield null, and the caller
            // cannot tell them apart.
            val r = runCatching { api.agentTurn(request) }.getOrNull() as? ApiResult.Success ?: return null
            return AgentTurn(r.value.content.mapNotNull { fromAi(it) }, r.value.stopReason)
        }
    }

    // Disabled until refresh() is called.
    val transcriber = Transcriber()

    // The last status the server actually answered.
    @Volatile private var answered: AiStatus? = null

    // The last status outcome with the time it was read; reused for STATUS_TTL_MS when
    // available, STATUS_RETRY_MS otherwise.
    @Volatile private var cached: Pair<Long, AiStatus>? = null

    suspend fun status(): AiStatus? {
        if (!allowed()) return null
        // A cached unavailable or failed read is reused for STATUS_RETRY_MS and returns null
        // without calling the server, so a failure holds off retries for 20 s. A cached available
        // status is reused for 60 s.
        cached?.let { (at, s) -> if (now() - at < if (s.available) STATUS_TTL_MS else STATUS_RETRY_MS) return s.takeIf { it.available } }
        val result = runCatching { api.status() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        val s = (result as? ApiResult.Success)?.value ?: AiStatus(false)
        // Only a real answer replaces answered, so a later failure leaves speech and voice
        // decisions on the last answer the server gave.
        if (result is ApiResult.Success) answered = s
        val how = when (result) {
            is ApiResult.Success -> "ok"
            is ApiResult.Failure -> "http_${result.status}"
            is ApiResult.NetworkError -> "network:${result.cause.javaClass.simpleName}"
            null -> "error"
        }
        VoiceLog.i("ai status: $how available=${s.available} features=${s.features} tools=${s.toolsVersion} speakVoice=${s.speakVoice}")
        // Failures are cached too, as AiStatus(false), so a retry waits out STATUS_RETRY_MS.
        cached = now() to s
        return s.takeIf { it.available }
    }

    // False when the cloud is not allowed, the status is unavailable or unreadable, or the feature
    // is not listed.
    suspend fun has(feature: String): Boolean = status()?.features?.contains(feature) == true

    /**
     * Whether server speech is offered: false when the cloud is not allowed, null when no
     * status answer could be read.
     */
    suspend fun speakOffered(): Boolean? {
        if (!allowed()) return false
        answered?.let { return offersSpeak(it) }
        // This may still leave answered null, and then the result is null rather than false.
        status()
        return answered?.let(::offersSpeak)
    }

    private fun offersSpeak(s: AiStatus) = s.available && "speak" in s.features

    /** Server speech in the voice the status names, or [VOICE_KEY] when it names none. */
    val speaker = object : SpeakRelay {
        override suspend fun voiceId(): String? {
            // status() runs only for its side effect on answered. This stays null when no call has
            // ever succeeded, even if status() returned a cached unavailable result.
            val s = answered ?: status().let { answered } ?: return null
            return voiceKey(s).takeIf { offersSpeak(s) }
        }

        // Never calls the server; null until some status call has succeeded.
        override fun knownVoiceId(): String? = answered?.let { s -> voiceKey(s).takeIf { offersSpeak(s) } }

        override suspend fun speak(text: String, rate: Float): ByteArray? =
            (fetch(text, rate) as? SpeakAnswer.Audio)?.bytes

        override suspend fun fetch(text: String, rate: Float): SpeakAnswer {
            val result = try {
                api.speak(text, serverRate(rate))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A call that throws is reported apart from HTTP and network failures.
                return SpeakAnswer.Failed("exception:${e.javaClass.simpleName}")
            }
            return when (result) {
                is ApiResult.Success ->
                    // An empty body counts as a failure.
                    if (result.value.isEmpty()) SpeakAnswer.Failed("empty") else SpeakAnswer.Audio(result.value)
                is ApiResult.Failure -> SpeakAnswer.Failed("http_${result.status}")
                // Network errors are reported as slow rather than failed.
                is ApiResult.NetworkError -> SpeakAnswer.Slow("network:${result.cause.javaClass.simpleName}")
            }
        }
    }

    /**
     * Cloud transcription of one bounded utterance. Enabled only while the transcribe feature
     * is on (re-read by [Transcriber.refresh]); null transcript on any failure.
     */
    inner class Transcriber : CloudTranscriber {
        @Volatile private var ok = false
        override fun enabled(): Boolean = ok

        override suspend fun transcribe(pcm16: ShortArray, sampleRate: Int, hints: List<String>): String? {
            if (!has("transcribe")) return null
            val wav = wav(pcm16, sampleRate)
            // At 16 kHz mono, 32,000 bytes per second, 2 MB holds about 65 s of audio.
            if (wav.size > 2 * 1024 * 1024) return null // uploads over 2 MB are skipped
            // If the names source throws, the transcription still goes ahead with no contact
            // hints.
            val contacts = runCatching { names() }.getOrDefault(emptyList())
                .filter { it.isNotBlank() && it.length <= 40 && ',' !in it }.distinct().take(20)
            val result = runCatching { api.transcribe(wav, "audio/wav", contacts) }.getOrNull()
            return (result as? ApiResult.Success)?.value?.text?.takeIf { it.isNotBlank() }
        }

        suspend fun refresh() {
            // enabled() only reads this flag, so it stays false until refresh() has run after the
            // feature turns on.
            ok = has("transcribe")
        }
    }

    /**
     * Server read of one photo. Null on any failure (feature off, too large even after
     * shrinking, offline, bad response).
     */
    val reader = object : CloudReader {
        override suspend fun read(photo: android.graphics.Bitmap): String? {
            if (!has("read")) return null
            val jpeg = jpeg(photo) ?: return null
            val result = runCatching { api.read(jpeg) }.getOrNull()
            return (result as? ApiResult.Success)?.value?.text?.takeIf { it.isNotBlank() }
        }
    }

    companion object {
        // Voice used when the status names none.
        const val VOICE_KEY = "server-v1"

        /** The voice id the status sent, trimmed, when non-empty and at most 200 chars; else [VOICE_KEY]. */
        fun voiceKey(status: app.aldebex.model.AiStatus): String =
            status.speakVoice?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: VOICE_KEY

        // Maps the app's rate onto the server's scale (app normal 0.9 = server normal 0.8),
        // clamped to 0.7..1.3.
        const val APP_NORMAL_RATE = 0.9f
        const val SERVER_NORMAL_RATE = 0.8f
        /**
         * Examples: app 0.9 gives 0.8, app 1.2 gives about 1.067, app 0.5 gives 0.444 which is
         * clamped to 0.7, and app 1.8 gives 1.6 which is clamped to 1.3.
         */
        fun serverRate(appRate: Float): Float =
            (SERVER_NORMAL_RATE * appRate / APP_NORMAL_RATE).coerceIn(0.7f, 1.3f)

        const val STATUS_TTL_MS = 60_000L
        const val STATUS_RETRY_MS = 20_000L

        fun toAi(b: AgentBlock): AiBlock = when (b) {
            is AgentBlock.Text -> AiBlock.Text(b.text)
            is AgentBlock.ToolUse -> AiBlock.ToolUse(b.id, b.name, b.input)
            // Tool results are capped at 4000 chars.
            is AgentBlock.ToolResult -> AiBlock.ToolResult(b.toolUseId, b.content.take(4000), b.isError)
        }

        fun fromAi(b: AiBlock): AgentBlock? = when (b) {
            is AiBlock.Text -> AgentBlock.Text(b.text)
            is AiBlock.ToolUse -> AgentBlock.ToolUse(b.id, b.name, b.input)
            is AiBlock.ToolResult -> AgentBlock.ToolResult(b.toolUseId, b.content, b.isError)
            else -> null // other block kinds are dropped
        }

        // Longest edge capped at 1600 px, JPEG at 85; null when over 6 MB or on any failure.
        fun jpeg(photo: android.graphics.Bitmap): ByteArray? = runCatching {
            // A 4000×3000 photo gets scale 0.4 and becomes 1600×1200. Photos already within 1600
            // px keep scale 1 and are never enlarged.
            val scale = minOf(1f, 1600f / maxOf(photo.width, photo.height))
            val bitmap = if (scale < 1f) {
                android.graphics.Bitmap.createScaledBitmap(
                    photo, (photo.width * scale).toInt(), (photo.height * scale).toInt(), true,
                )
            } else {
                photo
            }
            java.io.ByteArrayOutputStream().use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                // An oversized result is not retried at a lower quality; the read just returns
                // null.
                out.toByteArray().takeIf { it.size <= 6 * 1024 * 1024 }
            }
        }.getOrNull()

        fun wav(pcm: ShortArray, sampleRate: Int): ByteArray {
            // 16-bit mono PCM wrapped in the standard 44-byte RIFF/WAVE header.
            val data = pcm.size * 2
            val out = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The RIFF size counts everything after its own 8 bytes, so it is 36 + data. For
            // 16,000 samples, data is 32,000 and the size is 32,036.
            out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            // The byte rate is sampleRate × 2 and the block align is 2 because each frame is one
            // 16-bit channel.
            out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            out.put("data".toByteArray()).putInt(data)
            pcm.forEach { out.putShort(it) }
            return out.array()
        }
    }
}
