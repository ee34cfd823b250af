/*
 * Records one mono AAC voice reply at a time into an m4a file under the app's files directory.
 * start first discards any earlier take. stop returns the file and its length only when the
 * recording ended cleanly and lasted at least MIN_MS. discard throws away whatever is in progress.
 * The recorder, file and start time are shared state, so calls should run start then stop, or
 * start then discard; stop without a start returns null.
 */
package app.aldebex.senior.family

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import app.aldebex.senior.core.Ids
import java.io.File

/**
 * Records the senior's voice reply.
 */
class AndroidReplyRecorder(private val context: Context) : ReplyRecorder {

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    override fun start(): Boolean {
        discard()
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val out = File(dir, "reply-${Ids.new()}.m4a")
        // The MediaRecorder(context) constructor needs API 31 (S), so older devices use the
        // deprecated no-argument constructor.
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        return try {
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(64_000)
                setAudioChannels(1)
                setOutputFile(out.absolutePath)
                prepare()
                start()
            }
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            runCatching { r.release() }
            out.delete()
            false
        }
    }

    override fun stop(): Pair<File, Long>? {
        val r = recorder ?: return null
        val f = file
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        recorder = null
        val clean = try {
            r.stop(); true
        } catch (e: RuntimeException) {
            // A failed stop leaves no usable file.
            false
        } finally {
            runCatching { r.release() }
        }
        // For example, a 500 ms tap is under 700, so its file is deleted and null is returned.
        return if (clean && f != null && f.exists() && durationMs >= MIN_MS) {
            file = null
            f to durationMs
        } else {
            f?.delete(); file = null; null
        }
    }

    override fun discard() {
        recorder?.let { r ->
            runCatching { r.stop() }
            runCatching { r.release() }
        }
        recorder = null
        file?.delete()
        file = null
    }

    companion object {
        const val DIR = "replies"
        /** Shorter recordings are dropped. */
        const val MIN_MS = 700L
    }
}
