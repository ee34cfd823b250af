package app.aldebex.senior.reader

/**
 * Decides single-digit words with the help of a close-up read.
 */
internal object NumberCheck {

    /**
     * Whether [word] is worth a close-up: it has exactly one digit, no Latin letter,
     * and either no rival or a rival that has digits too.
     */
    fun wants(word: OcrWord): Boolean {
        if (digitsOf(word.text).length != 1) return false
        if (word.text.any { OcrPostProcessor.isLatinLetter(it) }) return false
        val rival = word.rival
        // A rival without digits is not treated as a competing number, so no close-up is asked
        // for.
        return rival == null || digitsOf(rival.text).isNotEmpty()
    }

    /** Settles [word] with the [closeUp] read; [word] unchanged when the close-up has no digits. */
    fun decide(word: OcrWord, closeUp: OcrWord?): OcrWord {
        val closeUpDigits = closeUp?.let { digitsOf(it.text) } ?: ""
        val rival = word.rival
        return when {
            // No usable close-up leaves the word and any rival as they were.
            closeUp == null || closeUpDigits.isEmpty() -> word
            // the close-up confirms the word; the rival is dropped
            closeUpDigits == digitsOf(word.text) -> word.copy(rival = null)
            // the close-up confirms the rival; it takes over the word's box
            rival != null && closeUpDigits == digitsOf(rival.text) ->
                rival.copy(left = word.left, top = word.top, right = word.right, bottom = word.bottom, rival = null)
            // neither confirmed: keep the word, with the close-up as rival if there was none
            else -> word.copy(rival = rival ?: closeUp.copy(rival = null))
        }
    }

    /**
     * Has no digits, so decide returns the word unchanged when given it.
     */
    val NOTHING = OcrWord(text = "", confidence = 0f)
}
