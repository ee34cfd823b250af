package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianText

/**
 * An utterance cut into words. [words] keep their normalised spelling (for message text);
 * [tokens] are the same words as [PersianText.matchKey]s (for comparing). Both lists line up.
 */
class Utterance private constructor(val words: List<String>, val tokens: List<String>) {

    /**
     * Where the tokens from [from] on spell [key] (a matchKey, spaces gone), or null. A match
     * starts and ends on token edges but may span several tokens, so "زنگ بزن", "زنگ‌بزن" and
     * "زنگبزن" all match the key "زنگبزن".
     */
    fun find(key: String, from: Int = 0): IntRange? {
        if (key.isEmpty()) return null
        for (i in from until tokens.size) {
            var acc = ""
            for (j in i until tokens.size) {
                acc += tokens[j]
                if (acc == key) return i..j
                if (!key.startsWith(acc)) break
            }
        }
        return null
    }

    /** The words in [range], joined by spaces. */
    fun text(range: IntRange): String = words.slice(range).joinToString(" ")

    companion object {
        /** Everything but letters, digits and the joiner separates words. */
        private val SEPARATORS = Regex("[^\\p{L}\\p{N}\u200C]+")

        fun of(s: String): Utterance {
            val words = PersianText.normalize(s).split(SEPARATORS)
                .map { it.trim('\u200C') }
                .filter { PersianText.matchKey(it).isNotEmpty() }
            return Utterance(words, words.map(PersianText::matchKey))
        }
    }
}
