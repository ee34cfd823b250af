/*
 * Loads a bitmap from a fixed path under the app's files directory. It returns null when the file
 * is missing or when decoding fails or throws.
 */
package app.aldebex.senior.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal object ReaderDebugFeed {
    private const val PATH = "debug/reader-test.png"

    fun take(context: Context): Bitmap? {
        val file = File(context.filesDir, PATH).takeIf { it.isFile } ?: return null
        return runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
    }
}
