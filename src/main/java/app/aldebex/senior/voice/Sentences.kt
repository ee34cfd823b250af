package app.aldebex.senior.voice

/**
 * Splits a reply into speakable pieces.
 *
 * A boundary is `.!?؟…` followed by whitespace or the end of the text, or a newline,
 * OUTSIDE «…» quotes: a period inside a quoted name or number must not cut the
 * sentence in two.
 */
object Sentences {

    private const val ENDS = ".!?؟…"

    /** Splits [text] into sentences, each cut further into pieces of at most [maxChars]. */
    fun split(text: String, maxChars: Int = 400): List<String> {
        val raw = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        for (i in text.indices) {
            val ch = text[i]
            cur.append(ch)
            when (ch) {
                '«' -> depth++
                '»' -> depth = maxOf(0, depth - 1)
            }
            val next = text.getOrNull(i + 1)
            // A newline ends a sentence only outside quotes, like the marks. Example: "Met «Dr.
            // Ali». Bye" gives "Met «Dr. Ali»." and "Bye".
            if (depth == 0 && (ch == '\n' || (ch in ENDS && (next == null || next.isWhitespace())))) {
                raw.add(cur.toString())
                cur.setLength(0)
            }
        }
        // The text after the last boundary is kept even when empty; empty pieces are dropped
        // below.
        raw.add(cur.toString())

        // A piece with no letter or digit is joined to the previous sentence, or to the
        // next one when there is none before it.
        val parts = mutableListOf<String>()
        var carry = ""
        for (piece in raw.map { it.trim() }.filter { it.isNotEmpty() }) {
            if (!piece.any { it.isLetterOrDigit() }) {
                if (parts.isNotEmpty()) {
                    parts[parts.lastIndex] = parts.last() + " " + piece
                    continue
                }
                // Leading pieces with no letter or digit are held and put in front of the first
                // real sentence.
                carry = carry + piece + " "
            } else {
                parts.add(carry + piece)
                carry = ""
            }
        }
        // Text with no letter or digit at all comes back whole and uncut; blank text gives an
        // empty list.
        if (parts.isEmpty()) return listOf(text.trim()).filter { it.isNotEmpty() }
        return parts.flatMap { cut(it, maxChars) }
    }

    /** Cuts [s] into pieces of at most [maxChars], preferably after a space or comma. */
    private fun cut(s: String, maxChars: Int): List<String> {
        if (s.length <= maxChars) return listOf(s)
        val out = mutableListOf<String>()
        var rest = s
        while (rest.length > maxChars) {
            // Searching back from maxChars - 1 keeps the break inside the limit. A break in the
            // first half is passed over for a hard cut at maxChars, so pieces do not come out very
            // short.
            val space = rest.lastIndexOfAny(charArrayOf(' ', '،', ','), maxChars - 1)
            val end = if (space > maxChars / 2) space + 1 else maxChars
            out.add(rest.substring(0, end).trim())
            rest = rest.substring(end).trim()
        }
        if (rest.isNotEmpty()) out.add(rest)
        return out.filter { it.isNotEmpty() }
    }
}
