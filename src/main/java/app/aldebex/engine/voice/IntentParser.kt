package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianText
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * The on-device reading of a Persian utterance: rules over the folded words, no model.
 *
 * Phrases are compared as [PersianText.matchKey]s on word edges, so ZWNJ, space and run-together
 * spellings ("پیام‌هام", "پیام هام", "پیامهام") read the same. The rules run from the most to the
 * least specific: talk controls (only while a talk is active), cancel, yes/no (only while a
 * confirmation is expected), dose answers (first while a dose question is open), voice controls,
 * SOS, reminders, calls and messages, help, dose reports, navigation, time/date/today, reading,
 * and opening an app. Anything else is [Intent.UNKNOWN] with a low confidence.
 */
object IntentParser {

    private const val SURE = 0.95f
    private const val LIKELY = 0.85f
    private const val UNSURE = 0.5f
    private const val UNKNOWN_CONFIDENCE = 0.1f

    fun parse(text: String, ctx: ParseContext): ActionProposal {
        val u = Utterance.of(CLOCK_DIGITS.replace(text, "$1 و $2"))
        if (u.tokens.isEmpty()) {
            return ActionProposal(
                Intent.UNKNOWN,
                confidence = 0f,
                needsClarification = Clarification(ClarificationKind.NOT_HEARD, notHeard(ctx.addressForm)),
            )
        }
        if (ctx.talkActive) talk(u)?.let { return it }
        if (u.consistsOf(CANCEL, CANCEL_FILLERS)) return ActionProposal(Intent.CANCEL, confidence = SURE)
        if (ctx.expectingConfirmation) {
            if (u.consistsOf(YES, ANSWER_FILLERS)) return ActionProposal(Intent.CONFIRM_YES, confidence = SURE)
            if (u.consistsOf(NO, ANSWER_FILLERS)) return ActionProposal(Intent.CONFIRM_NO, confidence = SURE)
        }
        if (ctx.expectingDose) dose(u, medicineSaid = true)?.let { return it }
        voiceControl(u)?.let { return it }
        if (u.hasAny(SOS_STRONG) || u.consistsOf(SOS_SHORT, SOS_FILLERS)) {
            return ActionProposal(Intent.SOS, confidence = SURE)
        }
        if (u.hasAny(REMINDER_TRIGGERS)) return reminder(u, ctx)
        callOrMessage(u, ctx)?.let { return it }
        if (u.hasAny(HELP)) return ActionProposal(Intent.HELP, confidence = LIKELY)
        dose(u, medicineSaid = u.tokens.any { t -> MEDICINE.any { t.startsWith(it) } })?.let { return it }
        navigate(u)?.let { return it }
        when {
            u.hasAny(TIME) -> return ActionProposal(Intent.TIME, confidence = SURE)
            u.hasAny(DATE) -> return ActionProposal(Intent.DATE, confidence = SURE)
            u.hasAny(TODAY) -> return ActionProposal(Intent.TODAY, confidence = SURE)
        }
        val reads = u.tokens.any { it in READ_VERBS }
        val aboutMessages = u.tokens.any { it.startsWith(MESSAGE_STEM) }
        if (aboutMessages && (reads || u.tokens.any { it in MESSAGE_NEWS })) {
            return ActionProposal(Intent.READ_MESSAGES, confidence = LIKELY)
        }
        if (reads || u.hasAny(READ_TEXT)) return ActionProposal(Intent.READ_TEXT, confidence = LIKELY)
        openApp(u, ctx)?.let { return it }
        return ActionProposal(Intent.UNKNOWN, confidence = UNKNOWN_CONFIDENCE)
    }

    // region Rules

    private fun talk(u: Utterance): ActionProposal? {
        val intent = when {
            u.hasAny(TALK_DECLINE) -> Intent.TALK_DECLINE
            u.hasAny(TALK_END) -> Intent.TALK_END
            u.hasAny(TALK_ANSWER) -> Intent.TALK_ANSWER
            else -> return null
        }
        return ActionProposal(intent, confidence = SURE)
    }

    private fun voiceControl(u: Utterance): ActionProposal? {
        val intent = when {
            u.consistsOf(REPEAT, VOICE_FILLERS) -> Intent.VOICE_REPEAT
            u.consistsOf(LOUDER, VOICE_FILLERS) -> Intent.VOICE_LOUDER
            u.consistsOf(SLOWER, VOICE_FILLERS) -> Intent.VOICE_SLOWER
            u.consistsOf(FASTER, VOICE_FILLERS) -> Intent.VOICE_FASTER
            u.consistsOf(STOP, VOICE_FILLERS) -> Intent.VOICE_STOP
            else -> return null
        }
        return ActionProposal(intent, confidence = SURE)
    }

    /**
     * A dose answer. "Not sure" and "later" count only when [medicineSaid] (a dose question is
     * open, or a medicine is named); "خوردم" always does.
     */
    private fun dose(u: Utterance, medicineSaid: Boolean): ActionProposal? {
        if (medicineSaid && u.hasAny(DOSE_UNSURE)) return ActionProposal(Intent.DOSE_UNSURE, confidence = LIKELY)
        if (medicineSaid) {
            val span = duration(u)
            if (span != null || u.hasAny(DOSE_LATER)) {
                return ActionProposal(Intent.DOSE_SNOOZE, Slots(minutes = span?.minutes), LIKELY)
            }
        }
        if (u.hasAny(DOSE_TAKEN)) return ActionProposal(Intent.DOSE_TAKEN, confidence = LIKELY)
        return null
    }

    /** "برو تنظیمات", "داروها", "برگرد به خانه": screen words with only going-words around them. */
    private fun navigate(u: Utterance): ActionProposal? {
        var screen: VoiceScreen? = null
        var i = 0
        while (i < u.tokens.size) {
            val hit = SCREENS.firstNotNullOfOrNull { (key, s) -> u.rangeAt(key, i)?.let { it to s } }
            if (hit != null) {
                screen = hit.second
                i = hit.first.last + 1
                continue
            }
            val filler = NAV_FILLERS.firstNotNullOfOrNull { u.rangeAt(it, i) } ?: return null
            i = filler.last + 1
        }
        return screen?.let { ActionProposal(Intent.NAVIGATE, Slots(screen = it), SURE) }
    }

    /**
     * "به سارا زنگ بزن", "زنگ بزن به دخترم", "با علی تماس بگیر", "سارا رو بگیر",
     * "۰۹۱۲۳۴۵۶۷۸۹ رو بگیر"; "به سارا بگو دیر میام", "به سارا پیام بده که …".
     */
    private fun callOrMessage(u: Utterance, ctx: ParseContext): ActionProposal? {
        val verb = firstVerb(u) ?: return null
        val (intent, verbRange) = verb
        val after = verbRange.last + 1
        val target: IntRange? = if ((0 until verbRange.first).any { u.tokens[it] !in TARGET_LEADS }) {
            val prep = (0 until verbRange.first).firstOrNull { u.tokens[it] in PREPOSITIONS }
            when {
                // "به X <verb> …": the person sits between the preposition and the verb.
                prep != null -> prep + 1 until verbRange.first
                // "X رو بگیر", "دخترمو بگیر": the person before the dial verb.
                u.tokens[verbRange.first] in DIAL_VERBS -> 0 until verbRange.first
                else -> return null
            }
        } else {
            // "<verb> به X [که …]", or the verb alone ("زنگ بزن"; a bare "تماس" names a screen).
            if (after < u.tokens.size && u.tokens[after] !in PREPOSITIONS) return null
            if (after >= u.tokens.size && verbRange.first == verbRange.last && u.tokens[after - 1] in BARE_VERBS) return null
            val end = (after + 1 until u.tokens.size).firstOrNull { u.tokens[it] in BODY_STARTS } ?: u.tokens.size
            if (after < u.tokens.size) after + 1 until end else null
        }
        val body = if (intent == Intent.MESSAGE) messageBody(u, verbRange, target) else null
        val base = Slots(body = body)
        val cleaned = target?.let { trimTarget(u, it) }
        if (cleaned == null || cleaned.isEmpty()) {
            return ActionProposal(
                intent, base, UNSURE,
                needsClarification = Clarification(ClarificationKind.WHICH_CONTACT, whom(intent, null)),
            )
        }
        val query = u.text(cleaned)
        phoneDigits(u, cleaned)?.let { number ->
            val known = ContactResolver.findByPhone(number, ctx.contacts)
            return ActionProposal(
                intent,
                base.copy(contactId = known?.id, contactName = known?.name, phoneNumber = number, query = query),
                SURE,
            )
        }
        var resolution = ContactResolver.resolve(query, ctx.contacts)
        if (resolution == ContactResolver.Resolution.NotFound && query.endsWith("و")) {
            // "سارارو", "دخترمو": the object marker written onto the name.
            resolution = ContactResolver.resolve(query.dropLast(1), ctx.contacts)
        }
        return when (resolution) {
            is ContactResolver.Resolution.Found -> {
                val c = resolution.contact
                ActionProposal(
                    intent,
                    base.copy(contactId = c.id, contactName = c.name, phoneNumber = c.phones.firstOrNull(), query = query),
                    resolution.score.toFloat().coerceAtMost(SURE),
                )
            }
            is ContactResolver.Resolution.Ambiguous -> {
                val candidates = resolution.candidates.map { Candidate(it.id, it.name) }
                ActionProposal(
                    intent, base.copy(query = query), UNSURE,
                    needsClarification = Clarification(
                        ClarificationKind.WHICH_CONTACT, which(resolution.candidates, ctx.addressForm), candidates,
                    ),
                    candidates = candidates,
                )
            }
            ContactResolver.Resolution.NotFound -> ActionProposal(
                intent, base.copy(query = query), UNSURE,
                needsClarification = Clarification(ClarificationKind.WHICH_CONTACT, whom(intent, query)),
            )
        }
    }

    /** The earliest call or message verb, with the words it spans. */
    private fun firstVerb(u: Utterance): Pair<Intent, IntRange>? {
        val call = CALL_VERBS.mapNotNull { u.find(it) }.minWithOrNull(EARLIEST_LONGEST)
        val message = MESSAGE_VERBS.mapNotNull { u.find(it) }.minWithOrNull(EARLIEST_LONGEST)
        return when {
            call == null && message == null -> null
            message == null -> Intent.CALL to call!!
            call == null || message.first < call.first -> Intent.MESSAGE to message
            else -> Intent.CALL to call
        }
    }

    /** What follows the message verb (or the person), without a leading "که" or "بگو". */
    private fun messageBody(u: Utterance, verb: IntRange, target: IntRange?): String? {
        var from = maxOf(verb.last, target?.last ?: -1) + 1
        while (from < u.tokens.size && u.tokens[from] in BODY_STARTS) from++
        if (from >= u.tokens.size) return null
        return u.text(from until u.tokens.size)
    }

    /** [range] without a leading "شماره" or "لطفا" and a trailing object marker. */
    private fun trimTarget(u: Utterance, range: IntRange): IntRange {
        var first = range.first
        var last = range.last
        while (first <= last && u.tokens[first] in TARGET_LEADS) first++
        while (last >= first && u.tokens[last] in OBJECT_MARKERS) last--
        return first..last
    }

    /** The digits of a spoken number (digits or digit words), or null when [range] is not one. */
    private fun phoneDigits(u: Utterance, range: IntRange): String? {
        val digits = StringBuilder()
        for (i in range) {
            val t = u.tokens[i]
            when {
                t.all { it in '0'..'9' } -> digits.append(t)
                t in DIGIT_WORDS -> digits.append(DIGIT_WORDS.getValue(t))
                else -> return null
            }
        }
        return digits.takeIf { it.length >= 3 }?.toString()
    }

    /**
     * "فردا ساعت ۸ یادم بنداز دارو بخورم": the day, the time and what for. Without a time the
     * proposal asks for one.
     */
    private fun reminder(u: Utterance, ctx: ParseContext): ActionProposal {
        val used = BooleanArray(u.tokens.size)
        fun free(r: IntRange) = r.none { used[it] }
        fun take(r: IntRange) = r.forEach { used[it] = true }
        REMINDER_TRIGGERS.forEach { key -> u.find(key)?.takeIf(::free)?.let(::take) }

        var dayOffset: Long? = null
        var part: String? = null
        for ((key, offset) in DAY_WORDS) u.find(key)?.takeIf(::free)?.let { r ->
            if (dayOffset == null) dayOffset = offset
            if (key == TONIGHT) part = NIGHT
            take(r)
        }
        for ((key, day) in WEEKDAYS) u.find(key)?.takeIf(::free)?.let { r ->
            // The coming one: "شنبه" said on a Saturday is a week ahead.
            if (dayOffset == null) dayOffset = ((day.value - ctx.now.dayOfWeek.value + 7) % 7).toLong().takeIf { it > 0 } ?: 7L
            take(r)
        }

        // "ساعت ۸", "ساعت هشت و نیم", "ساعت ۸ و ۲۰ دقیقه", or a bare "۸" before "صبح".
        var hour: Int? = null
        var minute = 0
        for (i in u.tokens.indices) {
            if (hour != null || used[i]) continue
            val afterClockWord = u.tokens[i] == CLOCK_WORD
            val h = number(u, if (afterClockWord) i + 1 else i)?.takeIf { it.first in 0..23 } ?: continue
            if (!afterClockWord && PARTS.none { u.rangeAt(it, h.second) != null }) continue
            hour = h.first
            var next = h.second
            if (u.tokens.getOrNull(next) == AND) {
                val t = u.tokens.getOrNull(next + 1)
                val m = number(u, next + 1)?.takeIf { it.first in 0..59 }
                when {
                    t == HALF -> { minute = 30; next += 2 }
                    t == QUARTER -> { minute = 15; next += 2 }
                    m != null -> {
                        minute = m.first
                        next = m.second
                        if (u.tokens.getOrNull(next) == MINUTE_WORD) next++
                    }
                }
            }
            take(i until next)
        }
        for (key in PARTS) u.find(key)?.takeIf(::free)?.let { r ->
            if (part == null) part = key
            take(r)
        }
        // "ده دقیقه دیگه", "نیم ساعت بعد": a span from now.
        val span = if (hour == null) duration(u, used, needLater = true) else null
        span?.let { take(it.range) }

        val rest = u.tokens.indices.filter { !used[it] }
            .dropWhile { u.tokens[it] in REMINDER_FILLERS }
            .dropLastWhile { u.tokens[it] in REMINDER_FILLERS }
        val body = rest.joinToString(" ") { u.words[it] }.ifBlank { null }

        val now = ctx.now.truncatedTo(ChronoUnit.MINUTES)
        val target: LocalDateTime? = when {
            span != null -> now.plusMinutes(span.minutes.toLong())
            hour != null -> clockTime(now, dayOffset, hour, minute, part)
            else -> null
        }
        if (target == null) {
            return ActionProposal(
                Intent.SET_REMINDER, Slots(body = body), LIKELY,
                needsClarification = Clarification(ClarificationKind.MISSING_TIME, "چه ساعتی یادآوری کنم؟"),
            )
        }
        return ActionProposal(
            Intent.SET_REMINDER,
            Slots(
                body = body,
                at = target.atZone(ctx.zone).toInstant().toEpochMilli(),
                atText = PersianTime.describeWhen(target, ctx.now),
            ),
            SURE,
        )
    }

    /**
     * The moment [hour]:[minute] means, said on day [dayOffset] (null: not said) and with the
     * part of the day [part]. Without a part, 1–6 mean the afternoon on a named day; on an
     * unnamed day the next time the clock shows that hour.
     */
    private fun clockTime(now: LocalDateTime, dayOffset: Long?, hour: Int, minute: Int, part: String?): LocalDateTime {
        val day = now.toLocalDate().plusDays(dayOffset ?: 0)
        if (part != null || hour > 12) {
            val at = day.atTime(toDayHour(hour, part), minute)
                .let { if (dayOffset != null && part == NIGHT && it.hour < 5) it.plusDays(1) else it }
            // "ساعت ۸ صبح" said at ten: tomorrow morning.
            return if (dayOffset == null && !at.isAfter(now)) at.plusDays(1) else at
        }
        if (dayOffset != null) return day.atTime(if (hour in 1..6) hour + 12 else hour % 24, minute)
        val choices = if (hour == 12 || hour == 0) listOf(hour) else listOf(hour, hour + 12)
        choices.map { day.atTime(it % 24, minute) }.firstOrNull { it.isAfter(now) }?.let { return it }
        return day.plusDays(1).atTime(if (hour in 1..6) hour + 12 else hour % 24, minute)
    }

    /** [hour] on a 12-hour clock with a part of the day, as a 24-hour hour. */
    private fun toDayHour(hour: Int, part: String?): Int = when {
        hour > 12 -> hour % 24
        part == MORNING || part == DAWN -> hour % 12
        part == NOON -> if (hour in 1..5) hour + 12 else hour
        part == AFTERNOON || part == EVENING -> if (hour < 12) hour + 12 else hour
        part == NIGHT -> when (hour) {
            12 -> 0
            in 5..11 -> hour + 12
            else -> hour
        }
        else -> hour
    }

    /** A span like "ده دقیقه دیگه", "نیم ساعت", "یک ربع", "۲ ساعت بعد", in minutes. */
    private class Span(val minutes: Int, val range: IntRange)

    /**
     * The first span among the words not [used]; with [needLater] only one followed by
     * "دیگه"/"دیگر"/"بعد". A span's number comes before its unit, so "ساعت ۸" is none.
     */
    private fun duration(u: Utterance, used: BooleanArray = BooleanArray(u.tokens.size), needLater: Boolean = false): Span? {
        for (i in u.tokens.indices) {
            if (used[i]) continue
            val t = u.tokens[i]
            val n = number(u, i)
            val (minutes, unitEnd) = when {
                // "نیم ساعت", "ربع ساعت"
                (t == HALF || t == QUARTER) && u.tokens.getOrNull(i + 1) == CLOCK_WORD ->
                    (if (t == HALF) 30 else 15) to i + 1
                n == null -> continue
                // "یک ربع [ساعت]"
                u.tokens.getOrNull(n.second) == QUARTER ->
                    n.first * 15 to (if (u.tokens.getOrNull(n.second + 1) == CLOCK_WORD) n.second + 1 else n.second)
                u.tokens.getOrNull(n.second) == MINUTE_WORD -> n.first to n.second
                u.tokens.getOrNull(n.second) == CLOCK_WORD -> n.first * 60 to n.second
                else -> continue
            }
            val later = u.tokens.getOrNull(unitEnd + 1) in LATER_WORDS
            if (needLater && !later) continue
            return Span(minutes, i..(if (later) unitEnd + 1 else unitEnd))
        }
        return null
    }

    /** A number at [i], in digits (up to four) or words up to 59 ("بیست و پنج"), with the index after it. */
    private fun number(u: Utterance, i: Int): Pair<Int, Int>? {
        val t = u.tokens.getOrNull(i) ?: return null
        if (t.isNotEmpty() && t.length <= 4 && t.all { it in '0'..'9' }) return t.toInt() to i + 1
        val word = NUMBER_WORDS[t] ?: return null
        if (word in TENS && u.tokens.getOrNull(i + 1) == AND) {
            val unit = NUMBER_WORDS[u.tokens.getOrNull(i + 2)]
            if (unit != null && unit in 1..9) return word + unit to i + 3
        }
        return word to i + 1
    }

    /**
     * "واتساپ رو باز کن": an installed app by its label — the same spelling, else the one label
     * containing (or contained in) what was said, else the closest label. With no such app the
     * proposal keeps the label and no package.
     */
    private fun openApp(u: Utterance, ctx: ParseContext): ActionProposal? {
        val verb = OPEN_VERBS.mapNotNull { u.find(it) }.minWithOrNull(EARLIEST_LONGEST) ?: return null
        val range = if (verb.first > 0) 0 until verb.first else verb.last + 1 until u.tokens.size
        var first = range.first
        var last = range.last
        while (first <= last && u.tokens[first] in APP_LEADS) first++
        while (last >= first && u.tokens[last] in OBJECT_MARKERS) last--
        if (first > last) return null
        val label = u.text(first..last)
        val key = PersianText.matchKey(label)
        val keyed = ctx.installedApps.map { it to PersianText.matchKey(it.label) }.filter { it.second.isNotEmpty() }
        val app = keyed.firstOrNull { it.second == key }?.first
            ?: keyed.singleOrNull { it.second.contains(key) || key.contains(it.second) }?.first
            ?: keyed.map { it.first to Fuzzy.similarity(key, it.second) }
                .filter { it.second >= APP_MIN_SIMILARITY }
                .maxByOrNull { it.second }?.first
        return if (app != null) {
            ActionProposal(Intent.OPEN_APP, Slots(appPackage = app.packageName, appLabel = app.label), LIKELY)
        } else {
            ActionProposal(Intent.OPEN_APP, Slots(appLabel = label), UNSURE)
        }
    }

    // endregion

    // region Questions

    private fun notHeard(form: AddressForm): String =
        if (form == AddressForm.TO) "نشنیدم. دوباره بگو." else "نشنیدم. دوباره بگویید."

    /** "کدام را می‌گویید؟ سارا احمدی یا سارا کریمی؟" */
    private fun which(contacts: List<Contact>, form: AddressForm): String {
        val names = contacts.map { it.name }
        val listed = if (names.size == 1) names.single()
        else names.dropLast(1).joinToString("، ") + " یا " + names.last()
        val ask = if (form == AddressForm.TO) "کدام را می‌گویی؟" else "کدام را می‌گویید؟"
        return "$ask $listed؟"
    }

    /** Who the call or message is for, after [query] matched no one (or nothing was named). */
    private fun whom(intent: Intent, query: String?): String {
        val ask = if (intent == Intent.CALL) "به چه کسی زنگ بزنم؟" else "به چه کسی پیام بدهم؟"
        return if (query == null) ask else "«$query» را در مخاطبین پیدا نکردم. $ask"
    }

    // endregion

    // region Phrases (written as said; compared as match keys)

    private fun keys(vararg phrases: String): List<String> =
        phrases.map(PersianText::matchKey).distinct().sortedByDescending { it.length }

    private val EARLIEST_LONGEST = compareBy<IntRange>({ it.first }, { -it.last })

    /** "8:30" is said as "8 و 30". */
    private val CLOCK_DIGITS = Regex("([0-9۰-۹٠-٩]{1,2})[:٫]([0-9۰-۹٠-٩]{2})")

    private val CANCEL = keys("لغو", "لغو کن", "لغوش کن", "ولش کن", "ول کن", "بیخیال", "بی‌خیال", "منصرف شدم", "کنسل", "کنسلش کن")
    private val CANCEL_FILLERS = keys("نه", "دیگه", "اصلا", "لطفا", "کن", "همه", "رو", "را", "این", "اون", "کار", "باشه")

    private val YES = keys(
        "بله", "بلی", "آره", "آری", "باشه", "حتما", "درسته", "درست است", "چشم", "اوکی", "بفرست",
        "بزن", "زنگ بزن", "انجام بده", "انجامش بده", "موافقم", "قبول", "قبوله", "مطمئنم", "آره مطمئنم",
    )
    private val NO = keys("نه", "نخیر", "خیر", "نمی‌خوام", "نمی‌خواهم", "نکن", "نفرست", "نزن", "اشتباهه", "اشتباه")
    private val ANSWER_FILLERS = keys("لطفا", "جانم", "جان", "دیگه", "خب", "خوب", "ممنون", "مرسی", "اصلا")

    private val TALK_ANSWER = keys("بله", "جواب بده", "جواب بدم", "جواب میدم", "وصل کن", "وصلش کن", "گوشی رو بردار", "بردار")
    private val TALK_END = keys("قطع کن", "قطعش کن", "قطع", "تمومش کن", "خداحافظ", "خدانگهدار")
    private val TALK_DECLINE = keys("رد کن", "ردش کن", "جواب نمیدم", "جواب نمی‌دهم", "الان نه", "نمی‌خوام جواب بدم")

    private val REPEAT = keys(
        "تکرار کن", "تکرار کنید", "تکرار", "دوباره بگو", "دوباره بگید", "دوباره بگویید", "چی گفتی",
        "چی گفتید", "چه گفتید", "یه بار دیگه", "یک بار دیگر",
    )
    private val LOUDER = keys("بلندتر", "بلند", "صدا رو زیاد کن", "زیاد کن", "زیادش کن", "نمی‌شنوم", "صدات نمیاد")
    private val SLOWER = keys("آهسته‌تر", "آهسته", "آروم‌تر", "آروم", "آرام‌تر", "یواش‌تر", "یواش", "شمرده‌تر", "شمرده")
    private val FASTER = keys("تندتر", "تند", "سریع‌تر", "سریع")
    private val STOP = keys("بسه", "بس کن", "بس", "ساکت", "ساکت شو", "ساکت باش", "هیس", "کافیه", "دیگه نگو")
    private val VOICE_FILLERS = keys(
        "لطفا", "یکم", "یه کم", "کمی", "یه خورده", "بیشتر", "بگو", "بگید", "بگویید", "حرف بزن",
        "حرف بزنید", "صحبت کن", "صحبت کنید", "صدا", "صداتو", "رو", "را", "کن", "دیگه", "خواهش می‌کنم",
    )

    private val SOS_STRONG = keys(
        "اورژانس", "آمبولانس", "اضطراری", "کمک فوری", "به دادم برسید", "به دادم برس", "نجاتم بدید",
        "نجاتم بده", "sos",
    )
    private val SOS_SHORT = keys(
        "کمک", "کمکم کن", "کمکم کنید", "کمک کن", "کمک کنید", "کمک لازم دارم", "کمک می‌خوام",
        "افتادم", "حالم بده", "حالم خوب نیست",
    )
    private val SOS_FILLERS = keys("لطفا", "یکی", "من", "زود", "فوری", "تو رو خدا")

    private val HELP = keys(
        "چی بگم", "چی می‌تونم بگم", "چه بگویم", "چی بگویم", "راهنما", "راهنمایی", "چیکار می‌تونی بکنی",
        "چه کارهایی بلدی", "چی بلدی",
    )

    private val REMINDER_TRIGGERS = keys(
        "یادم بنداز", "یادم بندازید", "یادم بنداز که", "یادم بیار", "یادم بیارید", "یادآوری کن",
        "یادآوری کنید", "یادآوری", "یادم باشه", "یادت باشه",
    )
    private val REMINDER_FILLERS = setOf("که", "بهم", "برام", "لطفا", "منو", "تا", "رو", "را")

    private val DOSE_TAKEN = keys("خوردم", "خوردمش", "خوردیم", "خورده‌ام", "مصرف کردم")
    private val DOSE_LATER = keys("بعدا", "بعدا می‌خورم", "الان نه", "هنوز نه", "نخوردم", "هنوز نخوردم", "یه کم دیگه", "یکم دیگه", "دیرتر")
    private val DOSE_UNSURE = keys("یادم نیست", "یادم نمیاد", "نمی‌دونم", "نمی‌دانم", "مطمئن نیستم", "شاید")
    private val MEDICINE = keys("دارو", "قرص")

    private val CALL_VERBS = keys(
        "زنگ بزن", "زنگ بزنید", "زنگ بزنم", "زنگ", "تماس بگیر", "تماس بگیرید", "تماس", "تلفن کن",
        "تلفن بزن", "بگیر", "بگیرید",
    )
    private val DIAL_VERBS = keys("بگیر", "بگیرید")
    private val BARE_VERBS = keys("زنگ", "تماس", "پیام", "پیامک")
    private val MESSAGE_VERBS = keys(
        "بگو", "بگید", "بگویید", "پیام بده", "پیام بدید", "پیام بفرست", "پیام بفرستید", "پیامک بده",
        "پیامک بفرست", "پیام بنویس", "پیام", "پیامک",
    )
    private val PREPOSITIONS = keys("به", "با", "برای")
    private val OBJECT_MARKERS = keys("رو", "را", "و")
    private val TARGET_LEADS = keys("شماره", "لطفا", "خود")
    private val BODY_STARTS = keys("که", "بگو", "بگید", "بگویید")

    private val DIGIT_WORDS = mapOf(
        "صفر" to 0, "یک" to 1, "دو" to 2, "سه" to 3, "چهار" to 4, "پنج" to 5, "شش" to 6,
        "هفت" to 7, "هشت" to 8, "نه" to 9,
    ).mapKeys { PersianText.matchKey(it.key) }

    private val NUMBER_WORDS = mapOf(
        "صفر" to 0, "یک" to 1, "یه" to 1, "دو" to 2, "سه" to 3, "چهار" to 4, "پنج" to 5, "شش" to 6,
        "شیش" to 6, "هفت" to 7, "هشت" to 8, "نه" to 9, "ده" to 10, "یازده" to 11, "دوازده" to 12,
        "سیزده" to 13, "چهارده" to 14, "پانزده" to 15, "پونزده" to 15, "شانزده" to 16, "شونزده" to 16,
        "هفده" to 17, "هیفده" to 17, "هجده" to 18, "هیجده" to 18, "نوزده" to 19, "بیست" to 20,
        "سی" to 30, "چهل" to 40, "پنجاه" to 50,
    ).mapKeys { PersianText.matchKey(it.key) }
    private val TENS = setOf(20, 30, 40, 50)

    private val AND = PersianText.matchKey("و")
    private val HALF = PersianText.matchKey("نیم")
    private val QUARTER = PersianText.matchKey("ربع")
    private val CLOCK_WORD = PersianText.matchKey("ساعت")
    private val MINUTE_WORD = PersianText.matchKey("دقیقه")
    private val LATER_WORDS = keys("دیگه", "دیگر", "بعد")

    private val MORNING = PersianText.matchKey("صبح")
    private val DAWN = PersianText.matchKey("بامداد")
    private val NOON = PersianText.matchKey("ظهر")
    private val AFTERNOON = PersianText.matchKey("بعدازظهر")
    private val EVENING = PersianText.matchKey("عصر")
    private val NIGHT = PersianText.matchKey("شب")
    private val PARTS = listOf(AFTERNOON, MORNING, DAWN, NOON, EVENING, NIGHT)

    private val TONIGHT = PersianText.matchKey("امشب")
    private val DAY_WORDS = listOf(
        PersianText.matchKey("پس‌فردا") to 2L, PersianText.matchKey("امروز") to 0L,
        TONIGHT to 0L, PersianText.matchKey("فردا") to 1L,
    )

    /** Longest first, so "سه‌شنبه" is taken before "شنبه". */
    private val WEEKDAYS = listOf(
        "چهارشنبه" to DayOfWeek.WEDNESDAY, "پنج‌شنبه" to DayOfWeek.THURSDAY, "سه‌شنبه" to DayOfWeek.TUESDAY,
        "یک‌شنبه" to DayOfWeek.SUNDAY, "دوشنبه" to DayOfWeek.MONDAY, "جمعه" to DayOfWeek.FRIDAY,
        "شنبه" to DayOfWeek.SATURDAY,
    ).map { PersianText.matchKey(it.first) to it.second }

    private val SCREENS: List<Pair<String, VoiceScreen>> = listOf(
        VoiceScreen.HOME to listOf("خانه", "خونه", "صفحه اصلی", "صفحه اول"),
        VoiceScreen.BACK to listOf("برگرد", "برگرد عقب", "عقب", "بازگشت", "قبلی", "صفحه قبل"),
        VoiceScreen.MEDS to listOf("داروها", "داروهام", "داروهای من", "دارو", "قرص‌ها", "قرص‌هام"),
        VoiceScreen.MESSAGES to listOf("پیام‌ها", "پیامک‌ها", "صندوق پیام"),
        VoiceScreen.TODAY to listOf("برنامه امروز", "برنامه‌ی امروز", "برنامه روزانه", "برنامه"),
        VoiceScreen.CALLS to listOf("تماس", "تماس‌ها", "تلفن", "مخاطبین", "مخاطب‌ها", "دفترچه تلفن"),
        VoiceScreen.READER to listOf("ذره‌بین", "خواندن", "خوندن", "خواننده"),
        VoiceScreen.SETTINGS to listOf("تنظیمات"),
        VoiceScreen.FAMILY to listOf("خانواده", "خانوادم", "خانواده‌ام", "خانواده من", "خانواده‌ی من"),
    ).flatMap { (screen, names) -> names.map { PersianText.matchKey(it) to screen } }
        .sortedByDescending { it.first.length }
    private val NAV_FILLERS = keys(
        "برو", "بریم", "برو به", "به", "ببر", "ببرید", "منو", "من رو", "صفحه", "صفحه‌ی", "بخش",
        "قسمت", "رو", "را", "باز کن", "باز", "کن", "نشون بده", "نشان بده", "بیار", "لطفا", "برم",
        "تو", "توی", "سراغ",
    )

    private val TIME = keys(
        "ساعت چنده", "ساعت چند", "ساعت چیه", "ساعت چند است", "چه ساعتیه", "چه ساعتی است", "ساعت رو بگو",
    )
    private val DATE = keys(
        "چندمه", "امروز چندم است", "چندشنبه", "چند شنبه", "چه روزیه", "چه روزی است", "تاریخ",
        "چه تاریخیه", "چه تاریخی است",
    )
    private val TODAY = keys(
        "برنامه‌ای", "برنامه‌ام", "برنامم", "امروز چی دارم", "امروز چیکار دارم", "امروز چه کار دارم",
        "کارهای امروز", "کارای امروز", "برنامه امروز چیه", "امروز چه خبره",
    )

    private val MESSAGE_STEM = PersianText.matchKey("پیام")
    private val READ_VERBS = keys("بخون", "بخونید", "بخوان", "بخوانید", "بخونش", "بخونشون", "بخونی").toSet()
    private val MESSAGE_NEWS = keys("دارم", "اومده", "آمده", "جدید", "تازه", "چیه", "نیومده").toSet()
    private val READ_TEXT = keys("چی نوشته", "چه نوشته")

    private val OPEN_VERBS = keys("باز کن", "باز کنید", "بازش کن", "اجرا کن", "اجرا کنید", "بیار بالا")
    private val APP_LEADS = keys("برنامه", "برنامه‌ی", "اپ", "اپلیکیشن", "لطفا")
    private const val APP_MIN_SIMILARITY = 0.75

    // endregion

    /** The tokens from [i] on that spell [key], or null. */
    private fun Utterance.rangeAt(key: String, i: Int): IntRange? = find(key, i)?.takeIf { it.first == i }

    /** Whether any of [keys] occurs on word edges. */
    private fun Utterance.hasAny(keys: List<String>): Boolean = keys.any { find(it) != null }

    /**
     * Whether the whole utterance is made of [keys] (at least one) and [fillers], in any order,
     * so "نه ولش کن" is a cancel but "به سارا بگو ولش کن" is not.
     */
    private fun Utterance.consistsOf(keys: List<String>, fillers: List<String>): Boolean {
        var i = 0
        var hit = false
        while (i < tokens.size) {
            val key = keys.firstNotNullOfOrNull { rangeAt(it, i) }
            if (key != null) {
                hit = true
                i = key.last + 1
                continue
            }
            val filler = fillers.firstNotNullOfOrNull { rangeAt(it, i) } ?: return false
            i = filler.last + 1
        }
        return hit
    }
}
