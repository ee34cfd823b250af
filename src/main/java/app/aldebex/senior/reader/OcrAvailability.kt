package app.aldebex.senior.reader

/**
 * The state of the on-device OCR engine.
 */
sealed interface OcrAvailability {
    /** No local recognition possible. */
    data object NotAvailable : OcrAvailability

    /** The engine is getting ready. */
    data object Preparing : OcrAvailability

    /** The engine can recognize. */
    data object Ready : OcrAvailability

    /** The model is missing and has to be downloaded. */
    data class NeedsDownload(val sizeMb: Int) : OcrAvailability

    /** The model is being downloaded. */
    data class Downloading(val progress: Float) : OcrAvailability
}
