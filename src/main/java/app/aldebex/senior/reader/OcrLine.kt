package app.aldebex.senior.reader

/** A recognized text line with geometry and reading-order container indices. */
data class OcrLine(
    val words: List<OcrWord>,
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val block: Int = 0,
    val paragraph: Int = 0,
) {
    val height: Int get() = bottom - top

    /** Line confidence weighted by each word's count of letters and digits, so
     * punctuation does not inflate it. Returns 0 for a line without any. */
    val confidence: Float
        get() {
            // For example, "Hi," at 90 and "42" at 60 give 4 characters and (90 * 2 + 60 * 2) / 4
            // = 75.
            val letters = words.sumOf { word -> word.text.count { c -> c.isLetterOrDigit() } }
            if (letters == 0) return 0f
            val weighted = words.sumOf { word -> word.confidence.toDouble() * word.text.count { c -> c.isLetterOrDigit() } }
            return (weighted / letters).toFloat()
        }
}
