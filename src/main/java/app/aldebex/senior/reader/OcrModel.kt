package app.aldebex.senior.reader

/**
 * A Tesseract language model shipped inside the APK, pinned by its size and
 * SHA-256 digest so a corrupt or changed file is never used.
 */
data class OcrModel(
    val language: String,
    val bytes: Long,
    val sha256: String,
) {
    /**
     * Tesseract finds each language as this file name inside the tessdata directory.
     */
    val fileName: String get() = "$language.traineddata"
}
