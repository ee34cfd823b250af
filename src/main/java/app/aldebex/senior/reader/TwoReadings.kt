package app.aldebex.senior.reader

import kotlin.math.max
import kotlin.math.min

/**
 * Merges two readings of the same photo into one list of lines.
 *
 *  - a line the first reading could not read legibly but the second could -> take the
 *    second reading's line, keeping the first's block and paragraph;
 *  - both readings legible -> keep the first reading's line and compare its numbers
 *    with the second's ([checkNumbers]);
 *  - a line found by the second reading alone -> keep it if it is confident enough and
 *    does not share a row with any line of the first reading;
 *  - a word with digits that the other reading could not confirm is marked
 *    [NumberCheck.NOTHING].
 */
internal object TwoReadings {

    /**
     * @param second the lines found by the second reading, in the same coordinates as [first]
     * @param secondOnlyMinConfidence the minimum confidence for a line ONLY the second
     *  reading found
     */
    fun merge(
        first: List<OcrLine>,
        second: List<OcrLine>,
        secondOnlyMinConfidence: Float = 62f
    ): List<OcrLine> {
        if (second.isEmpty()) return first
        // Each line of the second reading may pair with at most one line of the first; pairing
        // takes the first unclaimed match in list order.
        val claimed = BooleanArray(second.size)
        val result = first.map { line ->
            val index = second.indices.firstOrNull { !claimed[it] && sameLine(line, second[it]) }
                ?: return@map line
            claimed[index] = true
            val other = second[index]
            // The legibility bar is fixed at 62 and does not follow secondOnlyMinConfidence.
            val mine = line.confidence >= 62f
            val theirs = other.confidence >= 62f
            when {
                // The other one could read it and this one did not: take its reading,
                // placed in this line's block and paragraph.
                !mine && theirs ->
                    other.copy(block = line.block, paragraph = line.paragraph)

                mine && theirs -> checkNumbers(line, other)

                // This one could read it and the other could not, or neither could.
                else -> line
            }
        }

        // A line only the second reading found enters just after the last line that
        // starts above it (or at the top), with that line's block and paragraph -
        // or the first line's when none is above it - and its own box.
        val merged = result.toMutableList()
        for (index in second.indices) {
            if (claimed[index]) continue
            val line = second[index]
            if (line.confidence < secondOnlyMinConfidence) continue
            // Rows are compared only with the first reading, so second-only lines added earlier
            // never block one another.
            if (first.any { overlapsVertically(it, line) }) continue
            // When no line starts at or above it, this is -1, so the line goes in at index 0.
            val after = merged.indexOfLast { it.top <= line.top }
            // With an empty result there is no anchor, and the line keeps its own block and
            // paragraph.
            val anchor = merged.getOrNull(after) ?: merged.firstOrNull()
            merged.add(
                after + 1,
                line.copy(
                    block = anchor?.block ?: line.block,
                    paragraph = anchor?.paragraph ?: line.paragraph
                )
            )
        }
        return merged
    }

    // --- numbers ---

    private fun checkNumbers(line: OcrLine, other: OcrLine): OcrLine {
        val mine = line.words.map { digitsOf(it.text) }
        val theirs = other.words.filter { digitsOf(it.text).isNotEmpty() }.toMutableList()

        // Same numbers in both readings: each number word keeps the lower of its own
        // confidence and that of the other reading's words in the same spot.
        if (mine.joinToString("") == theirs.joinToString("") { digitsOf(it.text) }) {
            val checked = line.words.mapIndexed { index, word ->
                val witnessed = theirs
                    .filter { sameSpotAs(it, word) }
                    .minOfOrNull { it.confidence }
                if (mine[index].isEmpty() || witnessed == null) word
                else word.copy(confidence = min(word.confidence, witnessed))
            }
            return line.copy(words = checked)
        }

        // The readings do NOT agree on the numbers. Each number word takes the lower
        // confidence of a matching number from the other reading; the other reading's
        // leftover numbers are written back into the line below.
        val words = line.words.mapIndexed { index, word ->
            if (mine[index].isEmpty()) {
                word
            } else {
                // Each matching word of the other reading is used once, so two "5" words need two
                // "5" words there.
                val take = theirs.firstOrNull { digitsOf(it.text) == mine[index] }
                if (take != null) {
                    theirs.remove(take)
                    word.copy(confidence = min(word.confidence, take.confidence))
                } else {
                    // It had digits and the other reading has no such number.
                    word.copy(rival = NumberCheck.NOTHING)
                }
            }
        }.toMutableList()

        val arabic = line.words.any { word -> word.text.any { OcrPostProcessor.isArabicScript(it) } }
        val latinOnly = !arabic && line.words.any { word -> word.text.any { OcrPostProcessor.isLatinLetter(it) } }
        // A line with neither Arabic nor Latin letters, such as digits only, is treated as
        // right-to-left.
        val rightToLeft = arabic || !latinOnly

        // At this point theirs holds only the numbers no word of this line matched.
        for (found in theirs) {
            val at = words.indexOfFirst { sameSpotAs(it, found) }
            if (at >= 0) {
                // A word in the same spot records the other reading's word as its check,
                // if it holds digits itself or the other reading was sure and surer
                // than this one.
                val mine = words[at]
                // The bar is at least 85 and strictly above this word's confidence.
                val sure = found.confidence >= 85f &&
                    found.confidence > mine.confidence
                val read = if (digitsOf(mine.text).isEmpty() && !sure)
                    mine
                else
                    mine.copy(rival = found.copy(rival = null))
                words[at] = read
            } else if (found.confidence >= 62f) {
                // Inserted roughly where the other reading saw it, in reading order,
                // marked as unconfirmed.
                val center = found.left + found.right
                val at = words.indexOfFirst {
                    if (rightToLeft) it.left + it.right < center else it.left + it.right > center
                }
                val witness = found.copy(rival = NumberCheck.NOTHING)
                // No word is past it in reading order, so it goes at the end.
                if (at < 0) words.add(witness) else words.add(at, witness)
            }
        }

        return line.copy(words = words)
    }

    // --- position ---

    private fun sameLine(a: OcrLine, b: OcrLine): Boolean =
        sameSpot(a.left, a.top, a.right, a.bottom, b.left, b.top, b.right, b.bottom)

    /** Shares more than half the height of the lower line and overlaps horizontally. */
    private fun overlapsVertically(a: OcrLine, b: OcrLine): Boolean {
        val shared = min(a.bottom, b.bottom) - max(a.top, b.top)
        val width = min(a.right, b.right) - max(a.left, b.left)
        // Heights 20 and 30 sharing 11 give 22 > 20, a match; edges that only touch give width 0
        // and no match.
        return shared * 2 > min(a.height, b.height) && width > 0
    }
}
