package app.aldebex.senior.reader

/**
 * Turns OCR text into the sentences read aloud one at a time, and turns
 * each sentence into the text handed to text-to-speech.
 */
object Sentences {

    private val sentenceEnd = Regex("(?<=[.!?؟])\\s+")

    /** Sentence ends for text whose line breaks are kept. */
    private val sentenceEndKeepingLines = Regex("(?<=[.!?؟])[ \\n]+")

    /**
     * Joins [lines] with spaces and cuts the result into trimmed,
     * non-empty sentences.
     */
    fun split(lines: List<String>): List<String> =
        sentenceEnd.split(lines.joinToString(" "), 0).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Every reading unit of the passage, in reading order: each paragraph
     * is cut on its own ([splitParagraph]) and the results are joined.
     */
    fun split(result: OcrResult.Text): List<String> =
        result.paragraphs.flatMap { splitParagraph(it) }

    /** Longest reading unit, in characters. */
    const val MAX_UNIT_CHARS = 110

    /**
     * The text given to speech for [sentence]: the gap marker between
     * tokens is replaced by [gapWord].
     */
    fun spoken(sentence: String, gapWord: String): String {
        if (OcrPostProcessor.GAP !in sentence) return sentence
        val out = StringBuilder()
        for (bit in sentence.split(*charArrayOf(' '))) {
            if (bit.isEmpty()) continue
            when (bit) {
                OcrPostProcessor.GAP -> {
                    if (out.isNotEmpty() && !out.endsWith("،")) out.append("،")
                    if (out.isNotEmpty()) out.append(' ')
                    out.append(gapWord).append("،")
                }
                else -> {
                    if (out.isNotEmpty()) out.append(' ')
                    out.append(bit)
                }
            }
        }
        return out.toString().trimEnd(*charArrayOf('،', ' '))
    }

    private fun splitParagraph(lines: List<String>): List<String> {
        // The paragraph is ONE text: join its lines, then cut at EVERY
        // sentence end. A sentence longer than MAX_UNIT_CHARS is packed
        // into shorter units of its own, never lost whole.
        val text = lines.map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString("\n")
        return sentenceEndKeepingLines.split(text, 0).flatMap { sentence ->
            val oneLine = sentence.replace('\n', ' ').trim()
            when {
                oneLine.isEmpty() -> emptyList()
                oneLine.length <= MAX_UNIT_CHARS -> listOf(oneLine)
                else -> packLines(sentence.split(*charArrayOf('\n')))
            }
        }
    }

    private fun packLines(lines: List<String>): List<String> {
        val units = mutableListOf<String>()
        val cur = StringBuilder()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            if (cur.isNotEmpty() && cur.length + 1 + line.length > MAX_UNIT_CHARS) {
                units += cur.toString()
                cur.setLength(0)
            }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(line)
        }
        if (cur.isNotEmpty()) units += cur.toString()
        return units
    }
}
