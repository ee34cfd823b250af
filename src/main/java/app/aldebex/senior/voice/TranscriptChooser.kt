package app.aldebex.senior.voice

import app.aldebex.senior.core.Heard

/**
 * Picks the best of {fixed-phrase candidates, free-speech recognition} — pure, so the choice is
 * unit-testable. The grammar result wins when confident AND free of `[unk]`; otherwise the best
 * free-speech hypothesis; if there is none, a non-empty grammar reading is still used, and with no
 * reading at all there is no result. `alternatives` always holds up to three strings distinct
 * from `text`.
 */
object TranscriptChooser {

    const val MAX_ALTERNATIVES = 3

    /** A grammar result with this confidence or more is taken as certain. */
    const val GRAMMAR_SURE = 0.9f

    /** A lower grammar bar we still accept as a reading, provided it is free of `[unk]`. */
    const val GRAMMAR_GOOD = 0.5f

    /** Strip the `[unk]` token (and blank pieces) from a hypothesis. */
    fun clean(text: String): String =
        text.split(' ').filter { it.isNotBlank() && it != "[unk]" }.joinToString(" ")

    /**
     * A missing confidence counts as 0, so a grammar result without one is never taken as sure.
     */
    fun grammarIsSure(grammar: RecognizerResult?): Boolean =
        grammar != null && !grammar.hasUnknown && clean(grammar.text).isNotEmpty() &&
            (grammar.confidence ?: 0f) >= GRAMMAR_SURE

    /** The reading from the on-device models, or null when neither result is clean enough to act
     * on — never an empty or `[unk]`-riddled reading. */
    fun local(grammar: RecognizerResult?, free: List<RecognizerResult>): Heard? {
        val grammarText = grammar?.let { clean(it.text) } ?: ""
        val freeTexts = free.map { clean(it.text) }.filter { it.isNotEmpty() }
        val (text, source) = when {
            grammarIsSure(grammar) -> grammarText to Heard.Source.GRAMMAR
            // Confidence from 0.5 up to 0.9 with no `[unk]` still beats any free-speech
            // hypothesis.
            grammar != null && !grammar.hasUnknown && grammarText.isNotEmpty() &&
                (grammar.confidence ?: 0f) >= GRAMMAR_GOOD -> grammarText to Heard.Source.GRAMMAR
            // The first non-empty free hypothesis wins. Failing that, a grammar reading with
            // `[unk]` or low confidence is used only when cleaning leaves text.
            freeTexts.isNotEmpty() -> freeTexts.first() to Heard.Source.FREE
            grammarText.isEmpty() -> return null
            else -> grammarText to Heard.Source.GRAMMAR
        }
        // Grammar text with `[unk]` never becomes an alternative. With text "call anna" and free
        // ["call anna", "call hannah"], alternatives are ["call hannah"]. Confidence is kept only
        // for grammar readings.
        return Heard(
            text = text,
            alternatives = (listOfNotNull(grammarText.takeIf { it.isNotEmpty() && grammar?.hasUnknown != true }) + freeTexts)
                .filter { it != text }.distinct().take(MAX_ALTERNATIVES),
            confidence = if (source == Heard.Source.GRAMMAR) grammar?.confidence else null,
            source = source,
        )
    }

    /** A non-blank server transcript becomes the reading, with the on-device reading and its
     * alternatives as alternatives; otherwise the local reading is kept. */
    fun withServer(local: Heard?, server: String?): Heard? {
        val trimmed = server?.trim().orEmpty()
        if (trimmed.isEmpty()) return local
        // Local text comes first, then its alternatives, without the server text. With local "call
        // anna" or ["call hannah"] and server "call anna", alternatives are ["call hannah"].
        val fallbacks = (listOfNotNull(local?.text) + local?.alternatives.orEmpty())
            .filter { it != trimmed }
            .distinct()
            .take(MAX_ALTERNATIVES)
        return Heard(
            text = trimmed,
            alternatives = fallbacks,
            confidence = null,
            source = Heard.Source.SERVER,
        )
    }
}
