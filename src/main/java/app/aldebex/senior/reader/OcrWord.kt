/*
 * Recognized word with its confidence, box edges that default to zero, and an optional rival
 * reading.
 */
package app.aldebex.senior.reader

data class OcrWord(
    val text: String,
    val confidence: Float,
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val rival: OcrWord? = null,
)
