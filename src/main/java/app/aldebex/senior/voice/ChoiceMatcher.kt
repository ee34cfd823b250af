package app.aldebex.senior.voice

import app.aldebex.engine.text.PersianText

/**
 * Which of these options did the user name? Deterministic: the same words mean
 * the same thing every time.
 *
 * What is accepted, in order:
 *  - the option, said back exactly
 *  - its position, by the ordinal words a person would use
 *  - its name, when only one option it could be
 *
 * What is not is a guess between two of them.
 */
object ChoiceMatcher {

    /** Position 1, 2, 3. The words a person says when not reading from the screen. */
    private val ORDINALS = listOf(
        listOf("اولی", "اول", "یکی"),
        listOf("دومی", "دوم", "اون یکی", "آن یکی"),
        listOf("سومی", "سوم"),
    )

    /** Index of the option the user named, or null when the answer is not clear. */
    fun match(choices: List<String>, said: String): Int? {
        val spoken = PersianText.matchKey(said)
        // Without this, empty input would be contained in every key and could match a lone option.
        if (spoken.isEmpty()) return null

        // Their own words, exactly.
        for ((i, choice) in choices.withIndex())
            if (spoken == PersianText.matchKey(choice)) return i

        // By position. A position the list does not have is not an answer.
        for (i in ORDINALS.indices) {
            // Two options and a third-position word: no match by position.
            if (i >= choices.size) continue
            if (ORDINALS[i].any { spoken == PersianText.matchKey(it) }) return i
        }

        // By their name. Only when one is the only one it could mean, a
        // substring match that can land on two of them is not a match.
        val named = choices.indices.filter { i ->
            val key = PersianText.matchKey(choices[i])
            // An empty key is skipped because every answer contains it.
            key.isNotEmpty() && (spoken.contains(key) || key.contains(spoken))
        }
        // No candidate or two or more both give null.
        return named.singleOrNull()
    }
}
