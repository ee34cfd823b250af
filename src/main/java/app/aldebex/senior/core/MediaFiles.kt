package app.aldebex.senior.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Photo storage. Photos go into `files/media/<dir>/<name>`.
 */
class MediaFiles(context: Context) {
    /**
     * Created once when the store is built. file() also creates each subdirectory, so callers
     * never have to.
     */
    private val root = File(context.filesDir, "media").apply { mkdirs() }

    /** Where a file will live, creating its directory but not writing the file. */
    fun file(dir: String, name: String): File = File(File(root, dir).apply { mkdirs() }, name)

    /** Saves raw bytes. Returns the file. */
    fun saveBytes(dir: String, name: String, bytes: ByteArray): File {
        val file = file(dir, name)
        // Overwrites any existing file of the same name, so saving under a reused name replaces
        // the earlier photo.
        file.writeBytes(bytes)
        return file
    }

    /** Scales a bitmap down and writes it as a JPEG. Returns the file. */
    fun saveJpeg(dir: String, name: String, bitmap: Bitmap, maxSide: Int = 1600, quality: Int = 85): File {
        val scaled = scaleDown(bitmap, maxSide)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return saveBytes(dir, name, out.toByteArray())
    }

    /** Copies a picked photo into the store, scaled down to 800 px. Returns null on failure. */
    fun copyFrom(context: Context, uri: Uri, dir: String, name: String): File? = runCatching {
        // runCatching is inline, so these returns exit copyFrom with null. Any exception, such as
        // an unreadable uri, also ends as null.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        saveJpeg(dir, name, bitmap, maxSide = 800)
    }.getOrNull()

    companion object {
        fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
            val longest = max(bitmap.width, bitmap.height)
            // A bitmap already within maxSide is returned as it is, not copied.
            if (longest <= maxSide) return bitmap
            // For example, 4000×3000 with maxSide 1600 gives factor 0.4 and a 1600×1200 result.
            // The aspect ratio is kept.
            val factor = maxSide.toFloat() / longest
            // coerceAtLeast(1) stops a very thin image from rounding to zero, which
            // createScaledBitmap rejects.
            val w = (bitmap.width * factor).toInt().coerceAtLeast(1)
            val h = (bitmap.height * factor).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(bitmap, w, h, true)
        }
    }
}
