package app.aldebex.senior.reader

/**
 * Puts words and numbers from a Latin OCR read into a Persian read, but only in lines
 * where a clearly read Latin word sits on the spot of a doubtful Persian word.
 * Lines without such an anchor stay untouched.
 */
internal object LatinMerge {

    /**
     * Does the Persian read need a second opinion at all?
     *
     * Yes if some word of it is hopeless or looks like a lost number, and has at least
     * [ANCHOR_MIN_LETTERS] letters or digits.
     */
    fun needed(persian: List<OcrLine>): Boolean =
        persian.any { line ->
            line.words.any { w ->
                (w.confidence < HOPELESS_BELOW || lostNumber(w)) &&
                    w.text.count { it.isLetterOrDigit() } >= ANCHOR_MIN_LETTERS
            }
        }

    /** Minimum letters or digits of a doubtful word, and Latin letters of an anchor on a hopeless word. */
    const val ANCHOR_MIN_LETTERS = 3

    /** Below this Persian confidence a word is hopeless. */
    const val HOPELESS_BELOW = 35f

    /** Below this Persian confidence a word may be replaced even if it has Arabic letters. */
    const val DOUBT_BELOW = 70f

    /** Confidence a Latin word needs to anchor a merge; below it a word with digits counts as a lost number. */
    const val ANCHOR_MIN_CONFIDENCE = 85f

    /** Which Latin words and numbers we trust at all. */
    const val LATIN_MIN_CONFIDENCE = 80f

    /** Latin letters an anchor needs when it sits on a lost number. */
    const val NUMBER_ANCHOR_MIN_LETTERS = 4

    /**
     * A word with digits that either has a rival reading or was not read clearly.
     */
    private fun lostNumber(w: OcrWord): Boolean =
        w.text.any { it.isDigit() } &&
            (w.rival != null || w.confidence < ANCHOR_MIN_CONFIDENCE)

    /**
     * Supplements [persian] with [latin] words and numbers, line by line.
     *
     * Returns [persian] unchanged when [latin] has no trustworthy Latin word.
     */
    fun merge(persian: List<OcrLine>, latin: List<OcrLine>): List<OcrLine> {
        val all = latin.flatMap { it.words }
        // Without a trustworthy Latin word no line can be anchored, so merge returns the very same
        // list.
        val latinWords = all.filter { isGoodLatinWord(it) }.ifEmpty { return persian }
        // Numbers never anchor a line; they only fill spots once a Latin word has anchored it. No
        // word passes both filters, since a number has no letters.
        val latinNumbers = all.filter { isGoodLatinNumber(it) }
        return persian.map { mergeLine(it, latinWords, latinNumbers) }
    }

    /**
     * Replaces the replaceable words of [line] by the Latin words and numbers at their spot,
     * but only if a clearly read Latin word sits on a doubtful word of the line.
     */
    private fun mergeLine(line: OcrLine, latinWords: List<OcrWord>, latinNumbers: List<OcrWord>): OcrLine {
        // A clearly read Latin word on the spot of a hopeless word or a lost number anchors the line.
        val cognateCarefully = latinWords.any { l ->
            val letters = l.text.count { OcrPostProcessor.isLatinLetter(it) }
            // Anchoring demands more confidence than the filter above, so a word between 80 and 85
            // can fill a spot but not open a line.
            l.confidence >= ANCHOR_MIN_CONFIDENCE && line.words.any { p ->
                sameSpotAs(p, l) && (
                    p.confidence < HOPELESS_BELOW && letters >= ANCHOR_MIN_LETTERS ||
                        lostNumber(p) && letters >= NUMBER_ANCHOR_MIN_LETTERS
                )
            }
        }
        // The line object itself is returned, not a copy.
        if (!cognateCarefully) return line
        val candidates = latinWords + latinNumbers
        val out = mutableListOf<OcrWord>()
        for (p in line.words) {
            // Doubtful words and words without Arabic letters give way to Latin words at their spot.
            val replaceable = p.confidence < DOUBT_BELOW ||
                p.text.none { OcrPostProcessor.isArabicScript(it) }
            // Candidates keep list order, Latin words before numbers, not their left-to-right
            // order.
            val here = if (replaceable) candidates.filter { sameSpotAs(it, p) } else emptyList()
            if (here.isEmpty()) {
                out += p
            } else {
                // one Latin word may cover several Persian words; add it only once
                for (word in here) if (word !in out) {
                    out += word
                }
            }
        }
        // A line with more Latin than Arabic letters reads left to right.
        val latinCount = out.sumOf { w -> w.text.count { OcrPostProcessor.isLatinLetter(it) } }
        val persianCount = out.sumOf { w -> w.text.count { OcrPostProcessor.isArabicScript(it) } }
        // A tie in letter counts keeps the Persian order.
        return line.copy(words = if (latinCount > persianCount) out.sortedBy { it.left } else out)
    }

    /**
     * A clearly read number: at least one digit and no letters.
     */
    private fun isGoodLatinNumber(w: OcrWord): Boolean =
        w.confidence >= LATIN_MIN_CONFIDENCE &&
            w.text.any { it in '0'..'9' } &&
            w.text.none { it.isLetter() }

    /**
     * A clearly read Latin word: at least two Latin letters and no letters of other scripts.
     */
    private fun isGoodLatinWord(w: OcrWord): Boolean {
        val latin = w.text.count { OcrPostProcessor.isLatinLetter(it) }
        return w.confidence >= LATIN_MIN_CONFIDENCE &&
            latin >= 2 &&
            w.text.none { it.isLetter() && !OcrPostProcessor.isLatinLetter(it) }
    }
}
