package app.aldebex.senior.reader

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianText
import kotlin.math.max
import kotlin.math.min

object OcrPostProcessor {

    const val NOISE_ROW_MIN_CONFIDENCE = 75f

    /** A line whose letter-weighted word confidence falls below this is dropped. */
    const val MIN_LINE_CONFIDENCE = 62f

    /** A line must keep at least this share of its words. */
    const val MIN_KEPT_SHARE = 0.5f

    /** Confidence a lone letter needs to be kept. */
    const val MIN_SINGLE_CHAR_CONFIDENCE = 80f

    /** Stands in for words that could not be read; consecutive losses become one. */
    const val GAP = "…"

    /** Below this a word counts as lost. */
    const val MIN_WORD_CONFIDENCE = 30f

    /** Confidence a word containing a digit needs. */
    const val MIN_NUMBER_CONFIDENCE = 85f

    /** Lines whose heights differ by more than this factor belong to different paragraphs. */
    const val SIZE_CHANGE_RATIO = 1.6f

    /** A line ending short of its column's margin by more than this share of the
     *  column width ends its paragraph. */
    const val SHORT_LINE_SHARE = 0.12f

    /** Vertical gap, in line heights, beyond which a new paragraph starts. */
    const val PARAGRAPH_GAP = 1.2f

    /**
     * Clean one recognised image into its paragraphs.
     */
    fun process(lines: List<OcrLine>): OcrPage {
        // Counts every recognised word, including those in lines dropped later.
        val rawWords = lines.sumOf { it.words.size }
        val cleaned = lines.map { it to cleanLine(it) }
        val kept = cleaned.mapNotNull { it.second }
        if (kept.isEmpty()) return OcrPage(emptyList(), rawWords, 0f)
        val arabic = kept.sumOf { line -> line.text.count { isArabicScript(it) } }
        val latin = kept.sumOf { line -> line.text.count { isLatinLetter(it) } }
        // A tie, including a page with no letters from either script, reads right to left.
        val rtl = arabic >= latin
        // Blocks are put into reading order before their lines are joined.
        val orderedLines = orderBlocks(kept.groupBy { it.source.block }.values.toList(), rtl).flatten()
        // Rejected lines that still look like text mark places where something was lost.
        val unreadRows = cleaned.filter { it.second == null && looksLikeText(it.first) }.map { it.first }
        val paragraphs = columnsOf(orderedLines)
            .flatMap { paragraphsOf(it, unreadRows, rtl) }
        // Page confidence is the sum of each line's score times its letter count, a total rather
        // than an average. A score of 80 over 10 letters plus 70 over 5 gives 1150.
        val confidence = kept.sumOf { line -> (line.confidence * line.alnum).toDouble() }.toFloat()
        return OcrPage(paragraphs, rawWords, confidence)
    }

    /** Splits ordered lines into columns: a line joins the previous column when it sits
     *  below that column's last line and overlaps it horizontally by more than half. */
    private fun columnsOf(ordered: List<CleanLine>): List<MutableList<CleanLine>> {
        val columns = mutableListOf<MutableList<CleanLine>>()
        for (line in ordered) {
            val above = columns.lastOrNull()?.last()?.source
            val box = line.source
            // Lines count as one column when they overlap by more than half the narrower line's
            // width. For widths 100 and 60, an overlap of 31 px qualifies.
            val overlap = above?.let { min(it.right, box.right) - max(it.left, box.left) } ?: 0
            val sameColumn = above != null && box.top > above.top &&
                overlap * 2 > minOf(above.right - above.left, box.right - box.left)
            if (sameColumn) columns.last().add(line) else columns.add(mutableListOf(line))
        }
        return columns
    }

    /** Whether a line runs close enough to its script's margin to continue into the next one. */
    private fun reachesMargin(line: CleanLine, persianMargin: Int?, latinMargin: Int?, width: Int): Boolean {
        val withFloor = if (line.latin) {
            val margin = latinMargin ?: return false
            margin - line.source.right to width
        } else {
            val margin = persianMargin ?: return false
            line.source.left - margin to width
        }
        // Allows a shortfall of 12% of the column width, so 60 px in a 500 px column.
        return withFloor.first <= withFloor.second * SHORT_LINE_SHARE
    }

    private fun sizeChanges(a: OcrLine, b: OcrLine) = a.height > 0 && b.height > 0 &&
            maxOf(a.height, b.height) > minOf(a.height, b.height) * SIZE_CHANGE_RATIO

    /** Reads a column's lines into paragraphs, marking unread rows between lines with [GAP]. */
    private fun paragraphsOf(column: List<CleanLine>, unread: List<OcrLine>, rtl: Boolean): List<MutableList<String>> {
        // Persian lines are measured from the left edge, Latin lines from the right.
        val persianMargin = column.filter { !it.latin }.minOfOrNull { it.source.left }
        val latinMargin = column.filter { it.latin }.maxOfOrNull { it.source.right }
        val margins = column.maxOf { it.source.right } to column.minOf { it.source.left }
        // Kept at least 1 so the margin share is never taken of a zero or negative width.
        val columnWidth = (margins.first - margins.second).coerceAtLeast(1)
        val paragraphs = mutableListOf<MutableList<String>>()
        var above: CleanLine? = null
        for (line in column) {
            val box = line.source
            // With no line above, this sentinel is never subtracted: `above != null` is checked
            // first in `sameParagraph`, so `box.top - Int.MIN_VALUE` cannot overflow.
            var blankBottom = above?.source?.bottom ?: Int.MIN_VALUE
            var blankBetween = false
            above?.let { lineAbove ->
                val baseline = lineAbove.source
                for (blank in unread) {
                    // Only unread rows whose top lies strictly between the two lines' tops are
                    // considered.
                    if (blank.top <= baseline.top || blank.top >= box.top) continue
                    // Overlap is measured against the horizontal span covering both lines, not
                    // either one alone.
                    val runsUnder = minOf(blank.right, max(baseline.right, box.right)) -
                            max(blank.left, min(baseline.left, box.left))
                    if (runsUnder > 0) {
                        blankBetween = true
                        // The gap to the next line is measured from the lowest unread row.
                        blankBottom = max(blankBottom, blank.bottom)
                    }
                }
            }
            // A line continues the paragraph only if its script matches, its height is similar,
            // and the previous line reached its margin. It also has to start within 1.2 of the
            // smaller height below the previous line or the lowest unread row. For heights 20 and
            // 24 that allows 24 px.
            val sameParagraph = above != null && above.latin == line.latin &&
                    !sizeChanges(above.source, box) &&
                    box.top - blankBottom <=
                    min(above.source.height, box.height).coerceAtLeast(1) * PARAGRAPH_GAP &&
                    reachesMargin(above, persianMargin, latinMargin, columnWidth)
            // A paragraph break takes priority over a gap, so unread rows before a new paragraph
            // leave no [GAP].
            if (!sameParagraph) paragraphs.add(mutableListOf())
            else if (blankBetween) paragraphs.last().add(GAP)
            paragraphs.last().add(lineDigits(line.text, rtl))
            above = line
        }
        return paragraphs
    }

    private fun looksLikeText(line: OcrLine) =
        line.words.count { cleanWord(it.text).count(Char::isLetterOrDigit) >= 2 } >= 2

    private fun isLatinOnly(text: String) = text.any(::isLatinLetter) && text.none(::isArabicScript)

    /** Groups blocks into rows by vertical overlap, then orders each row by the page's
     *  direction, keeping horizontally overlapping blocks top to bottom. */
    private fun orderBlocks(blocks: List<List<CleanLine>>, rtl: Boolean): List<List<CleanLine>> {
        class Box(val lines: List<CleanLine>) {
            val left = lines.minOf { it.source.left }
            val top = lines.minOf { it.source.top }
            val right = lines.maxOf { it.source.right }
            val bottom = lines.maxOf { it.source.bottom }
            val centerX get() = (left + right) / 2f
            val height get() = (bottom - top).coerceAtLeast(1)
            val width get() = (right - left).coerceAtLeast(1)
        }

        class RowOf(val boxes: MutableList<Box>, var top: Int, var bottom: Int)

        val rows = mutableListOf<RowOf>()
        for (box in blocks.map(::Box).sortedBy { it.top }) {
            val row = rows.lastOrNull()
            val overlap = row?.let { min(it.bottom, box.bottom) - max(it.top, box.top) } ?: 0
            // Blocks are visited by top edge. A block joins the current row when their vertical
            // overlap reaches half the smaller height. The row then grows to cover it.
            if (row != null && overlap * 2 >= min(box.height, (row.bottom - row.top).coerceAtLeast(1))) {
                row.boxes.add(box)
                row.top = min(row.top, box.top)
                row.bottom = max(row.bottom, box.bottom)
            } else rows.add(RowOf(mutableListOf(box), box.top, box.bottom))
        }
        return rows.flatMap { row ->
            val lane = mutableListOf<Box>()
            for (box in row.boxes) {
                // Blocks stacked over each other go top to bottom; side by side, by direction.
                val settled = lane.indexOfFirst { placed ->
                    if ((min(box.right, placed.right) - max(box.left, placed.left)) * 2 >= min(box.width, placed.width))
                        box.top < placed.top
                    else if (rtl) box.centerX > placed.centerX else box.centerX < placed.centerX
                }
                // Each block goes before the first placed block it should precede, or at the end
                // of the row.
                if (settled < 0) lane.add(box) else lane.add(settled, box)
            }
            lane.map { it.lines }
        }
    }

    /**
     * Only letters count, so Arabic-Indic digits and marks in this range are not Arabic script.
     */
    fun isArabicScript(c: Char) = c.code in 0x0600..0x06FF && c.isLetter()

    fun isLatinLetter(c: Char) = c in 'a'..'z' || c in 'A'..'Z'

    /** A kept line: its cleaned text, letter-weighted confidence, letter count and source line. */
    private class CleanLine(val text: String, val confidence: Float, val alnum: Int, val source: OcrLine) {
        val latin = isLatinOnly(text)
    }

    /** Keeps the line's trusted words, replacing lost ones with [GAP]; returns null when
     *  the line is too short, lost too many words or scores too low. */
    private fun cleanLine(line: OcrLine): CleanLine? {
        var kept = 0
        var lost = 0
        var confidence = 0.0
        var alnum = 0
        var biggest = 0
        val words = mutableListOf<String>()
        for (word in line.words) {
            val clean = cleanWord(word.text)
            if (clean.isEmpty()) continue
            val letters = clean.count(Char::isLetterOrDigit)
            val number = clean.any(Char::isDigit)
            // A lone letter other than "و" is dropped unless read confidently.
            if (letters == 1 && !number && clean != "و" &&
                word.confidence < MIN_SINGLE_CHAR_CONFIDENCE) continue
            // A word with a rival reading is always lost, however high its confidence.
            if (word.rival != null || word.confidence < if (number) MIN_NUMBER_CONFIDENCE else MIN_WORD_CONFIDENCE) {
                lost++
                // One gap, however many words in a row went missing.
                if (words.lastOrNull() != GAP) words.add(GAP)
                continue
            }
            kept++
            alnum += letters
            biggest = max(biggest, letters)
            confidence += word.confidence.toDouble() * letters
            words.add(clean)
        }
        // This also rejects lines with no kept words, so `alnum` is at least 2 and the division
        // below never divides by zero.
        if (biggest < 2) return null
        // Skipped lone letters count as neither kept nor lost. With 2 kept and 3 lost words, 2 <
        // 2.5, so the line is dropped.
        if (kept < (kept + lost) * MIN_KEPT_SHARE) return null
        val score = (confidence / alnum).toFloat()
        if (score < MIN_LINE_CONFIDENCE) return null
        return CleanLine(words.joinToString(" "), score, alnum, line)
    }

    private fun hasLongRun(s: String): Boolean {
        var run = 1
        for (i in 1 until s.length) {
            // Digits are exempt, so numbers like 10000 are kept.
            run = if (s[i] == s[i - 1] && !s[i].isDigit()) run + 1 else 1
            if (run >= 4) return true // four equal non-digit characters in a row
        }
        return false
    }

    private const val EDGE_JUNK = "|¦_~^`*#=<>\\/•·▪■□●○◦…"

    /** Normalises a word and strips junk and ZWNJ from its edges; returns "" for words
     *  without letters or digits or with long repeated runs. */
    fun cleanWord(raw: String) = PersianText.normalize(raw)
        .trim { it in EDGE_JUNK || it == '\u200c' }
        .let { if (it.none(Char::isLetterOrDigit) || hasLongRun(it)) "" else it.replace('ة', 'ه') }

    /** Persian lines get Persian digits except in words containing Latin letters;
     *  other lines get Latin digits. */
    fun lineDigits(line: String, pageIsPersian: Boolean): String =
        if (line.any(::isArabicScript) || (pageIsPersian && line.none(::isLatinLetter))) line.split(' ').joinToString(" ") { word ->
            PersianDigits.toLatin(word)
                .let { latin ->
                    if (word.any(::isLatinLetter)) latin
                    else PersianDigits.toPersian(latin)
                }
        }
        else PersianDigits.toLatin(line)
}
