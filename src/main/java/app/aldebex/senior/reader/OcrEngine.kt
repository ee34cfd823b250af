package app.aldebex.senior.reader

import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow

/**
 * On-device OCR.
 */
interface OcrEngine {

    /** Whether something can be recognised locally. */
    val availability: StateFlow<OcrAvailability>

    /**
     * Recognizes the text in [image].
     */
    suspend fun recognize(image: Bitmap): OcrResult

    /**
     * Prepares recognition; does nothing by default.
     */
    suspend fun prepare() {}

    /** Releases native state; does nothing by default. */
    fun release() {}
}
