package app.aldebex.senior.reader

import android.graphics.Bitmap

/**
 * Reads the text on a photo with a cloud service.
 */
interface CloudReader {

    /**
     * Reads [photo] and returns the text on it as plain text.
     */
    suspend fun read(photo: Bitmap): String
}
