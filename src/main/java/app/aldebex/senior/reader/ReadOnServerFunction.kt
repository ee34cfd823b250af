/*
 * A suspend function object that passes a bitmap to the container's readOnServer and returns its
 * nullable string.
 */
package app.aldebex.senior.reader

import android.graphics.Bitmap
import app.aldebex.senior.AppContainer

internal class ReadOnServerFunction(private val c: AppContainer) : suspend (Bitmap) -> String? {
    override suspend fun invoke(bitmap: Bitmap): String? = c.readOnServer(bitmap)
}
