package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianText
import app.aldebex.model.Contact

/**
 * Resolves the phrase a user says for a person — a name, a nickname, or a
 * relation ("همسرم", "دخترم", "داداشم") — to exactly one contact.
 *
 * Scoring works in layers:
 *  1) exact — the whole phrase equals a name or alias;
 *  2) name-word — the phrase's name words match a contact's name or alias, with
 *     relation labels the contact *carries* corroborating the pick;
 *  3) relation-only — the phrase names no one ("همسرم") but the utterance's
 *     relation labels match a contact's carried relation;
 *  4) fuzzy — near-miss name words of three letters or more.
 * If no contact scores high enough the result is [Resolution.NotFound]; if the
 * best candidates are too close it is [Resolution.Ambiguous].
 */
object ContactResolver {

    sealed interface Resolution {
        data class Found(val contact: Contact, val score: Double) : Resolution
        data class Ambiguous(val candidates: List<Contact>) : Resolution
        data object NotFound : Resolution
    }

    /**
     * Accepted Persian wordings → canonical relation. Every orthographic and
     * dialectal form of a relation folds to the same canonical label.
     */
    private val relationSynonyms: Map<String, List<String>> = mapOf(
        "دختر"   to listOf("دختر", "دخترم", "دخترمون", "دختره"),
        "پسر"    to listOf("پسر", "پسرم", "پسرمون", "پسره"),
        "همسر"   to listOf("همسر", "همسرم", "خانمم", "خانومم",
            "حاج\u200Cخانم", "حاج خانم", "حاجیه خانم", "عیال", "عیالم",
            "زنم", "شوهر", "شوهرم", "آقامون", "حاج\u200Cآقا", "حاج آقا",
            "حاجی"),
        "برادر"  to listOf("برادر", "برادرم", "داداش", "داداشم", "اخوی"),
        "خواهر"  to listOf("خواهر", "خواهرم", "آبجی", "آبجیم"),
        "مادر"   to listOf("مادر", "مادرم", "مامان", "مامانم", "ننه"),
        "پدر"    to listOf("پدر", "پدرم", "بابا", "بابام"),
        "نوه"    to listOf("نوه", "نوه\u200Cام", "نوه ام", "نوه\u200Cم"),
        "عروس"   to listOf("عروس", "عروسم"),
        "داماد"  to listOf("داماد", "دامادم"),
        "دکتر"   to listOf("دکتر", "دکترم", "پزشک", "پزشکم", "آقای دکتر",
            "خانم دکتر"),
        "همسایه" to listOf("همسایه", "همسایه\u200Cام", "همسایمون"),
        "دوست"   to listOf("دوست", "دوستم", "رفیق", "رفیقم"),
        "خاله"   to listOf("خاله", "خالم", "خاله\u200Cام"),
        "عمه"    to listOf("عمه", "عمم", "عمه\u200Cام"),
        "عمو"    to listOf("عمو", "عموم"),
        "دایی"   to listOf("دایی", "داییم"),
    )

    /** folded form → canonical relation. Built once. */
    private val relationIndex: Map<String, String> =
        relationSynonyms.flatMap { (canon, forms) ->
            forms.map { PersianText.matchKey(it) to canon }
        }.toMap()

    /** Canonical relation of a label or phrase token, or null. */
    fun canonicalRelation(label: String?): String? {
        // c.relation may be null, and null or blank always maps to no relation.
        if (label.isNullOrBlank()) return null
        val key = PersianText.matchKey(label)
        relationIndex[key]?.let { return it }
        // retry with a possessive suffix stripped
        relationIndex[PersianText.matchKey(PersianText.stripPossessive(key))]?.let { return it }
        return null
    }

    // honorifics & fillers that should never drive a match
    private val honorifics = setOf(
        "آقای", "آقا", "خانم", "خانوم", "حاج", "حاجی", "دکتر", "مهندس",
        "جان", "جون", "عزیز", "عزیزم", "من",
    ).map { PersianText.matchKey(it) }.toSet()

    /** Bare titles that name no one. */
    private val titleOnly = setOf(
        "آقای", "آقا", "خانم", "خانوم", "حاج", "حاجی", "مهندس", "جان", "جون",
    ).map { PersianText.matchKey(it) }.toSet()

    /** True for pure-title words ("خانم") — see [titleOnly]. */
    fun isTitleOnly(foldedWord: String): Boolean = foldedWord in titleOnly

    /** A best score below this resolves to [Resolution.NotFound]. */
    const val MIN_SCORE = 0.6

    /** Two candidates whose scores are within this margin count as ambiguous. */
    private const val TIE_MARGIN = 0.05

    /** Fuzzy (typo) name matches must be at least this similar to count at all. */
    private const val FUZZY_MIN_SIMILARITY = 0.75

    fun resolve(phrase: String, contacts: List<Contact>): Resolution {
        val tokens = Utterance.of(phrase).tokens
        // An empty phrase or empty contact list never reaches scoring.
        if (tokens.isEmpty() || contacts.isEmpty()) return Resolution.NotFound

        val fullKey = tokens.joinToString("")
        // Name words = everything except honorifics/fillers.
        val nameWords = tokens.filterNot { it in honorifics }
        // Relation labels the caller used, canonicalised — matched against what
        // each contact *carries* (relation field/aliases), never decided here.
        val spokenRel = (listOf(fullKey) + tokens).mapNotNull(::canonicalRelation).toSet()

        val scored = contacts.map { c -> c to score(c, fullKey, nameWords, spokenRel) }
        // maxOf throws on an empty list. The contacts.isEmpty() check above guarantees at least
        // one entry.
        val best = scored.maxOf { it.second }
        if (best < MIN_SCORE) return Resolution.NotFound

        // Every score within TIE_MARGIN of best is kept. Name-only at 0.92 and relation-only at
        // 0.90 are 0.02 apart, so both stay and the result is Ambiguous. A score of 0.98 against
        // 0.92 leaves only the first. Sorting by name keeps the candidate order stable.
        val top = scored
            .filter { it.second >= best - TIE_MARGIN }
            .sortedBy { it.first.name }
            .map { it.first }
        // Only one entry is within the margin, so its score is best.
        return if (top.size == 1) Resolution.Found(top.single(), best)
        else Resolution.Ambiguous(top)
    }

    /**
     * @param fullKey    whole phrase, honorifics intact, as one token
     * @param nameWords  name-key words with honorifics/fillers stripped
     * @param spokenRel  canonical relations the caller named
     */
    private fun score(
        c: Contact,
        fullKey: String,
        nameWords: List<String>,
        spokenRel: Set<String>,
    ): Double {
        val nameKey = PersianText.matchKey(c.name)
        val firstName = Utterance.of(c.name).tokens.firstOrNull().orEmpty()
        val aliasKeys = c.aliases.map(PersianText::matchKey)

        // 1) exact truth
        if (fullKey == nameKey || fullKey in aliasKeys) return 1.0

        var s = 0.0
        val strippedKey = nameWords.joinToString("")
        // Without the isNotEmpty check, an all-honorific phrase such as "خانم" leaves strippedKey
        // empty, and that could equal an empty nameKey.
        val nameHit = strippedKey.isNotEmpty() &&
            (strippedKey == nameKey || strippedKey in aliasKeys ||
                nameWords.any { it == firstName || it == nameKey || it in aliasKeys })
        // relations this contact actually carries (alias-labels still count)
        val contactRel = (listOfNotNull(canonicalRelation(c.relation)) +
            aliasKeys.mapNotNull(::canonicalRelation)).toSet()
        // A spoken relation scores only contacts that carry it in their relation field or aliases.
        // Saying a relation never lifts a contact that has none.
        val relHit = spokenRel.isNotEmpty() && contactRel.any { it in spokenRel }

        if (nameHit) {
            // a corroborating relation confirms the name match
            s = 0.92
            if (relHit) s = 0.98
        } else if (relHit) {
            // relation-only caller: real evidence, but no name
            s = 0.90
        }

        // 2) fuzzy fallback for STT slips on names; words shorter than three
        // letters and relation words are never fuzzy-matched.
        val names = listOf(nameKey, firstName).filter { it.isNotEmpty() } + aliasKeys
        for (w in nameWords) {
            // Short words and relation words would fuzzy-match too many names. Relations count
            // only through relHit.
            if (w.length < 3 || canonicalRelation(w) != null) continue // never fuzzy a relation
            val sim = names.maxOfOrNull { Fuzzy.similarity(w, it) } ?: 0.0
            // Fuzzy scores fall between 0.6375 (0.85 × 0.75) and 0.85, so a fuzzy hit always
            // clears MIN_SCORE but never outranks a name hit (0.92) or a relation-only hit (0.90).
            // maxOf keeps the stronger layer.
            if (sim >= FUZZY_MIN_SIMILARITY) s = maxOf(s, 0.85 * sim)
        }
        return s
    }

    /**
     * Normalise a phone number for comparison: Persian digits → Latin,
     * separators dropped, and only the last 10 digits kept so "+98 912…",
     * "0912…", and "912…" all compare equal.
     */
    fun phoneKey(phone: String): String {
        // For example, "+98 912…" gives 12 digits and keeps the last 10. "0912…" gives 11 and also
        // keeps the last 10. A number with 10 or fewer digits is left as is.
        val latin = PersianDigits.toLatin(phone).filter { it.isDigit() }
        // keep the trailing 10 national digits (drops +98 country code)
        return if (latin.length > 10) latin.takeLast(10) else latin
    }

    /** A contact owning a number matching [phone], or null. */
    fun findByPhone(phone: String, contacts: List<Contact>): Contact? {
        val key = phoneKey(phone)
        // A key shorter than 3 digits returns null, so blank or near-empty input never matches a
        // contact whose phone also reduces to almost nothing.
        if (key.length < 3) return null
        return contacts.firstOrNull { c -> c.phones.any { phoneKey(it) == key } }
    }
}
