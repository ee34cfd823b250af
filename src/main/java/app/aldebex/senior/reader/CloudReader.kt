package app.aldebex.senior.reader

import android.graphics.Bitmap

/**
 * Reads the text on a photo with a cloud service.
 */
interface CloudReader {

    /**
     * Reads [photo] and returns the text on it as plain text, or null when the service could not
     * read it.
     */
    suspend fun read(photo: Bitmap): String?
}
