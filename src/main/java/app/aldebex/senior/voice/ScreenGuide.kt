package app.aldebex.senior.voice

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AddressForm

/**
 * The short spoken lines of the screen-aware voice guide: what is said on arriving at
 * a screen, what can be said there, and the replies for when speech was not heard or
 * not understood. Lines that address the user branch on [AddressForm].
 */
object ScreenGuide {

    /** [chooseByForm] keeps "pick the line for this person" to one place instead of a
     *  `when` repeated in every function. */
    private fun chooseByForm(form: AddressForm, to: String, shoma: String): String =
        if (form == AddressForm.TO) to else shoma

    /** Spoken once on arrival at [spot]; null where nothing is said. */
    fun arrival(spot: VoiceSpot, facts: SpotFacts, form: AddressForm): String? = when (spot) {
        VoiceSpot.HOME -> "خانه."
        VoiceSpot.CALLS -> chooseByForm(form,
            to = "تماس. بگو به چه کسی زنگ بزنم.",
            shoma = "تماس. بگویید به چه کسی زنگ بزنم.")
        // A zero unread count gets its own line rather than a spoken zero.
        VoiceSpot.MESSAGES -> if (facts.unreadMessages > 0)
            "پیام‌ها. ${count(facts.unreadMessages)} پیامِ تازه."
        else "پیام‌ها. پیامِ تازه‌ای نیست."
        VoiceSpot.MEDS -> facts.nextDose?.let { "داروها. داروی بعدی: $it." } ?: "داروها."
        VoiceSpot.TODAY -> "برنامهٔ امروز."
        VoiceSpot.READER -> chooseByForm(form,
            to = "برام بخون. دوربین را روی نوشته بگیر.",
            shoma = "برام بخون. دوربین را روی نوشته بگیرید.")
        VoiceSpot.SETTINGS -> chooseByForm(form,
            to = "تنظیمات. تغییرها با لمس انجام می‌شود.",
            shoma = "تنظیمات. تغییرها با لمس انجام می‌شود.")
        VoiceSpot.FAMILY -> "خانوادهٔ من."
        VoiceSpot.LINK_REQUEST -> facts.who?.let { "$it می‌خواهد به خانواده بپیوندد." }
            ?: "درخواست پیوستن به خانواده."
        VoiceSpot.MORE -> "بیشتر."
        VoiceSpot.ALBUM -> "آلبوم خانواده."
        // Null means arrival on these screens is silent.
        VoiceSpot.SOS, VoiceSpot.PROPOSAL -> null
        VoiceSpot.ASSISTANT, VoiceSpot.OTHER -> null
    }

    /** The phrases worth saying on this screen. */
    fun options(spot: VoiceSpot, facts: SpotFacts, form: AddressForm): List<String> {
        // Without a first contact, the sample phrases use a fixed name so they still read as whole
        // sentences.
        val first = facts.firstContact ?: "سارا"
        val base = listOf("خانه", "برگرد", "تکرار کن")
        return when (spot) {
            VoiceSpot.HOME -> listOf(
                "به $first زنگ بزن", "پیام‌هام رو بخون", "ساعت چنده",
                "امروز چه برنامه‌ای دارم", "داروها")
            // help reads only four phrases, so here the user hears the two call phrases, then
            // "خانه" and "برگرد"; "تکرار کن" is left out.
            VoiceSpot.CALLS -> listOf("به $first زنگ بزن", "$first رو بگیر") + base
            VoiceSpot.MESSAGES -> listOf("پیام‌هام رو بخون", "به $first بگو دیر میام") + base
            VoiceSpot.MEDS -> listOf("داروم رو خوردم", "امروز چه برنامه‌ای دارم") + base
            VoiceSpot.TODAY -> listOf("امروز چه برنامه‌ای دارم", "ساعت چنده") + base
            VoiceSpot.READER -> listOf("برام بخون", "تکرار کن", "خانه")
            VoiceSpot.LINK_REQUEST -> listOf("برگرد", "خانه")
            else -> listOf("خانه", "برگرد", "ساعت چنده", "کمک")
        }
    }

    /** The answer to "what can I say here?": the first four [options] of this screen. */
    fun help(spot: VoiceSpot, facts: SpotFacts, form: AddressForm): String =
        chooseByForm(form, to = "می‌تونی بگی: ", shoma = "می‌توانید بگویید: ") +
            options(spot, facts, form).take(4).joinToString("، ") + "."

    /** Tells the user how to ask for the guide. */
    fun tip(form: AddressForm): String =
        chooseByForm(form,
            to = "برای راهنما بگو «چی بگم».",
            shoma = "برای راهنما بگویید «چی بگم».")

    /** The count as Persian text. */
    private fun count(n: Int): String = PersianDigits.toPersian(n)

    fun notHeard(form: AddressForm): String = chooseByForm(form,
        to = "نشنیدم. دوباره بگو.",
        shoma = "نشنیدم. دوباره بگویید.")

    fun notUnderstood(form: AddressForm): String = chooseByForm(form,
        to = "متوجه نشدم. دوباره بگو.",
        shoma = "متوجه نشدم. دوباره بگویید.")

    fun didYouMean(form: AddressForm): String = chooseByForm(form,
        to = "منظورت کدام بود؟",
        shoma = "منظورتان کدام بود؟")

    /**
     * oneMoment and stopped take no form because their lines address no one.
     */
    fun oneMoment(): String = "یک لحظه…"

    fun stopped(): String = "باشه."

    /** Asks for a yes or no answer. */
    fun yesOrNo(form: AddressForm): String = chooseByForm(
        form, to = "بله یا نه؟", shoma = "بله یا نه؟")

    /**
     * Repeats [question] back as heard. The question gets a trailing question mark if it
     * has none, and "شنیدم: " is put in front of its last sentence: after the last `!` or
     * `.` that is followed by a space and is not inside «…» quotes.
     */
    fun heardBack(question: String): String {
        // Both the Persian and the Latin question mark count as an ending, so neither is doubled.
        // The mark is added before scanning, so a final period is never followed by a space and
        // never becomes a cut.
        val s = question.trim().let {
            if (it.endsWith('؟') || it.endsWith('?')) it else "$it؟"
        }
        // The depth clamp keeps a stray `»` from making everything after it look quoted.
        var quoteDepth = 0
        // The loop never breaks, so cut ends at the last qualifying mark and points past its
        // space. Example: "Call Mom. Is it late" becomes "Call Mom. Is it late؟"; the ". " is at
        // 8, cut is 10, and the result is "Call Mom. شنیدم: Is it late؟".
        var cut = -1
        for (i in s.indices) {
            when (s[i]) {
                '«' -> quoteDepth++
                '»' -> quoteDepth = maxOf(0, quoteDepth - 1)
                '!', '.' ->
                    if (quoteDepth == 0 && i + 1 < s.length && s[i + 1] == ' ') cut = i + 2
            }
        }
        // With no cut, the prefix goes in front of the whole question.
        return if (cut < 0) "شنیدم: $s"
               else s.substring(0, cut) + "شنیدم: " + s.substring(cut)
    }

    /** Spoken on a phone with no Persian voice: points the user at the screen. */
    fun noPersianVoice(): String =
        "این گوشی صدای فارسی ندارد. نوشته‌ها را روی صفحه ببینید."

    /** Confirmations for changes to the speaking voice. */
    fun louder(): String = "بلندتر می‌گویم."
    fun slower(): String = "آهسته‌تر می‌گویم."
    fun faster(): String = "تندتر می‌گویم."
    fun nothingToRepeat(): String = "هنوز چیزی نگفته‌ام."

    /** The refusal when something can only be done by touch. */
    fun touchOnly(): String = "این را با لمس انجام دهید."

    /**
     * Spoken when a phone call rings: names the caller, or says the number is unknown,
     * and when [howToAnswer] is set, adds how to answer the call.
     */
    fun incomingCall(
        name: String?, hasNumber: Boolean, form: AddressForm, howToAnswer: Boolean,
    ): String {
        // A known name wins over hasNumber; hasNumber alone means the caller is not named.
        val who = when {
            name != null -> "تماس از $name."
            hasNumber -> "تماس از یک شمارهٔ ناشناس."
            else -> "تلفن زنگ می‌زند."
        }
        // Without howToAnswer only the caller line is spoken, so form is not used.
        if (!howToAnswer) return who
        val how = chooseByForm(form,
            to = "برای جواب، دکمهٔ سبز را بزن یا بکش.",
            shoma = "برای جواب، دکمهٔ سبز را بزنید یا بکشید.")
        return "$who $how"
    }
}
