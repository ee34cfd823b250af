package app.aldebex.senior.reader

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** An engine that is never available and recognizes nothing. */
object UnavailableOcrEngine : OcrEngine {
    /**
     * Availability is fixed and never changes.
     */
    override val availability: StateFlow<OcrAvailability> = MutableStateFlow(OcrAvailability.NotAvailable)
    /**
     * The image is not read.
     */
    override suspend fun recognize(image: Bitmap): OcrResult = OcrResult.NotAvailable
}
