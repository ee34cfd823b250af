package app.aldebex.engine.text

/**
 * Spelling folds for Persian text, so that what a recogniser, a keyboard or an OCR pass writes
 * compares equal to what the app stores: Arabic letter forms (ي ك ى ۀ أ إ) become the Persian
 * ones, diacritics and tatweel go, Arabic-Indic digits become Persian, and spaces and
 * zero-width non-joiners (ZWNJ) are tidied (a zero-width space counts as a ZWNJ).
 */
object PersianText {

    private const val ZWNJ = '\u200C'

    /** Invisible marks that carry no spelling: ZWJ, byte-order mark, direction marks. */
    private val INVISIBLE = Regex("[\u200D\uFEFF\u200E\u200F\u202A-\u202E\u2066-\u2069]")

    /** Harakat, tanwin, shadda, sukun, hamza marks above and below, superscript alef, tatweel. */
    private val MARKS = Regex("[\u064B-\u065F\u0670\u0640]")

    private val SPACES = Regex("[\\s\u00A0\u2000-\u200A\u202F\u205F\u3000]+")

    /** A ZWNJ run collapses to one joiner, or to the space it touches. */
    private val ZWNJ_RUN = Regex(" ?\u200C+ ?")

    /**
     * Possessive endings: "م" (my), "ش" (his/her), "مون"/"مان" (our), and after a silent "ه"
     * the written "ام"/"اش" ("نوه‌ام", "خاله‌اش"), with or without the joiner or a space.
     */
    private val POSSESSIVE = Regex("(?:(?<=ه)[\u200C ]?(?:ام|اش)|[\u200C ](?:ام|اش)|مون|مان|م|ش)$")

    /**
     * [s] with Persian letter forms, Arabic-Indic digits as Persian ones, no diacritics or
     * invisible marks, single spaces and tidy joiners. Keeps word boundaries: spaces and inner
     * ZWNJs stay.
     */
    fun normalize(s: String): String {
        val folded = buildString(s.length) {
            for (ch in s) append(
                when (ch) {
                    'ي', 'ى' -> 'ی'
                    'ك' -> 'ک'
                    'ۀ' -> 'ه'
                    'أ', 'إ', 'ٱ' -> 'ا'
                    'ؤ' -> 'و'
                    '\u200B' -> ZWNJ
                    in '٠'..'٩' -> '۰' + (ch - '٠')
                    else -> ch
                },
            )
        }
        val cleaned = folded.replace(INVISIBLE, "").replace(MARKS, "").replace(SPACES, " ")
        return cleaned
            .replace(ZWNJ_RUN) { m -> if (m.value.contains(' ')) " " else ZWNJ.toString() }
            .trim { it == ' ' || it == ZWNJ }
    }

    /**
     * The key two spellings of the same words share: [normalize]d, Latin digits, "آ" as "ا",
     * lower case, and only letters and digits kept — so spaces, ZWNJs and punctuation are
     * gone ("نوه‌ام" and "نوه ام" both give "نوهام").
     */
    fun matchKey(s: String): String =
        PersianDigits.toLatin(normalize(s))
            .replace('آ', 'ا')
            .lowercase()
            .filter { it.isLetterOrDigit() }

    /**
     * [s] without a trailing possessive ending ("دخترم" → "دختر", "نوه‌ام" → "نوه",
     * "خواهرش" → "خواهر", "دخترمون" → "دختر"). A word that would keep fewer than two letters
     * is returned as it is.
     */
    fun stripPossessive(s: String): String {
        val t = s.trim()
        val m = POSSESSIVE.find(t) ?: return t
        val stem = t.substring(0, m.range.first).trimEnd(' ', ZWNJ)
        return if (stem.length >= 2) stem else t
    }
}
