/*
 * Outcome of a reading: text, no text, not available, or failed.
 */
package app.aldebex.senior.reader

sealed interface OcrResult {
    /**
     * Without explicit paragraphs, all lines form one paragraph.
     */
    data class Text(val lines: List<String>, val paragraphs: List<List<String>> = listOf(lines)) : OcrResult
    data object NoText : OcrResult
    data object NotAvailable : OcrResult
    data object Failed : OcrResult
}
