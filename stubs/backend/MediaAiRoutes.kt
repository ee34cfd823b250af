// The backend stand-in (stubs/backend): media blobs, and the AI endpoints that do real work here:
// status, speech by Debian's espeak-ng (Persian voice) and reading by Debian's tesseract (fas+eng).
// Transcription and the agent turn are plain stand-ins, in AiStandIns.kt.
package app.aldebex.stubs.backend

import app.aldebex.model.AiLimits
import app.aldebex.model.AiReadResult
import app.aldebex.model.AiSpeakRequest
import app.aldebex.model.AiStatus
import app.aldebex.model.LinkStatus
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.aldebexJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.readByteArray

private const val MAX_MEDIA_BYTES = 10 * 1024 * 1024
private const val MAX_IMAGE_BYTES = 6 * 1024 * 1024
private const val MAX_SPEAK_CHARS = 400
private const val ESPEAK_WORDS_PER_MINUTE = 175
private const val TOOL_TIMEOUT_S = 30L

/**
 * Media [mediaId] if [principalId] may read it: its uploader, or the other end of an active link
 * with the uploader. Others get 404, as for a blob that does not exist.
 */
fun Backend.readableMedia(principalId: String, mediaId: String): StoredMedia {
    val media = media[mediaId] ?: problem(404, "not_found", "No such media")
    val linked = links.values.any {
        it.status == LinkStatus.ACTIVE &&
            ((it.seniorId == media.ownerId && it.memberId == principalId) || (it.memberId == media.ownerId && it.seniorId == principalId))
    }
    if (media.ownerId != principalId && !linked) problem(404, "not_found", "No such media")
    return media
}

/** The multipart parts of the call: form fields as text, files as bytes with their content type. */
private suspend fun ApplicationCall.parts(): Map<String, Pair<ContentType?, ByteArray>> {
    val parts = HashMap<String, Pair<ContentType?, ByteArray>>()
    receiveMultipart(formFieldLimit = MAX_MEDIA_BYTES + 1L).forEachPart { part ->
        val name = part.name
        when (part) {
            is PartData.FormItem -> if (name != null) parts[name] = part.contentType to part.value.toByteArray()
            is PartData.FileItem -> if (name != null) parts[name] = part.contentType to part.provider().readRemaining().readByteArray()
            else -> Unit
        }
        part.dispose()
    }
    return parts
}

/** Runs [command] with [input] on its stdin; its stdout, or 503 when it fails or hangs. */
private suspend fun run(vararg command: String, input: ByteArray = ByteArray(0)): ByteArray = withContext(Dispatchers.IO) {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { it.write(input) }
    val output = process.inputStream.use { it.readBytes() }
    if (!process.waitFor(TOOL_TIMEOUT_S, TimeUnit.SECONDS) || process.exitValue() != 0) {
        process.destroyForcibly()
        problem(503, "ai_unavailable", "${command.first()} failed")
    }
    output
}

private fun installed(vararg command: String): Boolean =
    runCatching { ProcessBuilder(*command).redirectErrorStream(true).start().waitFor() == 0 }.getOrDefault(false)

private val canSpeak: Boolean by lazy { installed("espeak-ng", "--version") }

private val canRead: Boolean by lazy { installed("tesseract", "--version") }

fun Route.mediaRoutes(backend: Backend) {
    // Multipart: `meta` (MediaUploadMeta as JSON) and `content` (the bytes).
    post("/v1/media") {
        val ownerId = backend.locked { backend.principalOf(call).id }
        val parts = call.parts()
        val meta = parts["meta"]?.second?.let {
            runCatching { aldebexJson.decodeFromString(MediaUploadMeta.serializer(), it.decodeToString()) }.getOrNull()
        } ?: problem(400, "validation_failed", "The meta part is missing or invalid")
        val bytes = parts["content"]?.second ?: problem(400, "validation_failed", "The content part is missing")
        if (bytes.size > MAX_MEDIA_BYTES) problem(413, "payload_too_large", "File too large")
        call.replyOnce(backend, ownerId, HttpStatusCode.Created) {
            val stored = MediaMeta(backend.newId("med"), meta.kind, meta.purpose, meta.contentType, bytes.size.toLong(), backend.now())
            backend.media[stored.id] = StoredMedia(stored, ownerId, bytes)
            stored
        }
    }

    get("/v1/media/{id}") {
        call.reply(backend.locked { backend.readableMedia(backend.principalOf(call).id, call.parameters["id"]!!).meta })
    }

    get("/v1/media/{id}/content") {
        val media = backend.locked { backend.readableMedia(backend.principalOf(call).id, call.parameters["id"]!!) }
        call.respondBytes(media.bytes, ContentType.parse(media.meta.contentType))
    }
}

fun Route.aiRoutes(backend: Backend) {
    // Offers exactly the helpers that run here: speech and reading when their tools are installed.
    get("/v1/ai/status") {
        backend.locked { backend.principalOf(call) }
        val features = listOfNotNull("speak".takeIf { canSpeak }, "read".takeIf { canRead }, "agent".takeIf { backend.offerAgent })
        call.reply(AiStatus(available = features.isNotEmpty(), features = features, speakVoice = if (canSpeak) "espeak-ng:fa" else null))
    }

    // WAV audio of the text in espeak-ng's Persian voice; rate 1.0 is its normal pace.
    post("/v1/ai/speak") {
        backend.locked { backend.principalOf(call) }
        val request = call.body<AiSpeakRequest>()
        val rate = request.rate ?: 1f
        if (request.text.isBlank() || request.text.codePointCount(0, request.text.length) > MAX_SPEAK_CHARS || rate !in 0.7f..1.3f) {
            problem(400, "validation_failed", "Text of 1 to $MAX_SPEAK_CHARS characters and a rate of 0.7 to 1.3 expected")
        }
        if (!canSpeak) problem(503, "ai_unavailable", "Speech is not installed")
        val wav = File.createTempFile("speak", ".wav")
        try {
            val speed = (ESPEAK_WORDS_PER_MINUTE * rate).toInt().toString()
            run("espeak-ng", "-v", "fa", "-s", speed, "-w", wav.path, input = request.text.toByteArray())
            call.respondBytes(wav.readBytes(), ContentType("audio", "wav"))
        } finally {
            wav.delete()
        }
    }

    // Multipart `image` (JPEG or PNG); the text tesseract finds, Persian and English.
    post("/v1/ai/read") {
        backend.locked { backend.principalOf(call) }
        val (type, image) = call.parts()["image"] ?: problem(400, "validation_failed", "The image part is missing")
        if (image.size > MAX_IMAGE_BYTES) problem(413, "payload_too_large", "Photo too large")
        if (type?.withoutParameters()?.toString() !in AiLimits.IMAGE_MIME_TYPES) {
            problem(415, "unsupported_media_type", "JPEG or PNG expected")
        }
        if (!canRead) problem(503, "ai_unavailable", "Reading is not installed")
        val file = File.createTempFile("read", if (type == ContentType.Image.PNG) ".png" else ".jpg")
        try {
            file.writeBytes(image)
            val text = run("tesseract", file.path, "stdout", "-l", "fas+eng").decodeToString().trim()
            backend.locked { backend.reads += text }
            call.reply(AiReadResult(text))
        } finally {
            file.delete()
        }
    }
}
