/*
 * Holds recognized paragraphs of lines. A page is readable only when it has at least one
 * paragraph, and then converts to Text, otherwise to NoText.
 */
package app.aldebex.senior.reader

data class OcrPage(
    val paragraphs: List<List<String>>,
    val rawWords: Int,
    val score: Float,
) {
    val lines: List<String> get() = paragraphs.flatten()
    val readable: Boolean get() = paragraphs.isNotEmpty()

    fun toResult(): OcrResult =
        if (readable) OcrResult.Text(lines, paragraphs) else OcrResult.NoText
}
