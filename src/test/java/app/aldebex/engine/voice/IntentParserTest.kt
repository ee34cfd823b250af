/*
 * Checks IntentParser.parse on Persian utterances against a fixed ParseContext: a Thursday at
 * 10:00 in a +03:30 zone, with four contacts and one installed app. Most cases sit in one table of
 * Row values. Each row gives the expected intent and slots, and optionally a context with a mode
 * flag set. The remaining tests cover clarifications for ambiguous or unknown names, a missing
 * time and blank input.
 */
package app.aldebex.engine.voice

import app.aldebex.model.Contact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneOffset

class IntentParserTest {

    /**
     * Both the context and the at helper use this offset, so the expected timestamps match what
     * the parser computes.
     */
    private val zone = ZoneOffset.ofHoursMinutes(3, 30)
    /** A Thursday, ten in the morning. */
    private val now = LocalDateTime.of(2024, 10, 3, 10, 0)
    /**
     * Two contacts share a first name, for the ambiguity test. Sara and Ali carry relations, so
     * kinship words such as دخترم resolve to a contact.
     */
    private val ctx = ParseContext(
        now, zone,
        contacts = listOf(
            Contact("1", "سارا احمدی", relation = "دختر", phones = listOf("09120000001")),
            Contact("2", "علی رضایی", relation = "پسر", phones = listOf("09120000002")),
            Contact("3", "مریم کریمی", phones = listOf("09120000003")),
            Contact("4", "مریم رضایی", phones = listOf("09120000004")),
        ),
        installedApps = listOf(InstalledApp("org.telegram.messenger", "تلگرام")),
    )
    /**
     * Each copy turns on one mode: awaiting a yes or no, a dose prompt, or talk mode. Some phrases
     * parse differently only in these modes.
     */
    private val confirming = ctx.copy(expectingConfirmation = true)
    private val dose = ctx.copy(expectingDose = true)
    private val talk = ctx.copy(talkActive = true)

    /**
     * Turns a local time in the test zone into epoch milliseconds, the form expected in Slots.at.
     */
    private fun at(t: LocalDateTime) = t.toInstant(zone).toEpochMilli()
    private val sara = Slots(contactId = "1", contactName = "سارا احمدی", phoneNumber = "09120000001")
    private val ali = Slots(contactId = "2", contactName = "علی رضایی", phoneNumber = "09120000002")

    /**
     * A null ctx means the base context is used.
     */
    private class Row(val text: String, val intent: Intent, val slots: Slots = Slots(), val ctx: ParseContext? = null)

    @Test
    fun utterancesReadAsTheirIntentAndSlots() {
        // Worked times, counted from Thursday 10:00: "tomorrow at 8" gives Friday 08:00 and is
        // read back as morning. "8:30 at night" gives 20:30 today. "Tonight at 12" rolls to 00:00
        // on Friday and is read back as tomorrow. "Ten minutes from now" gives 10:10. A bare yes
        // with no confirmation pending, and hang up outside talk mode, both parse as UNKNOWN. A
        // spoken number in Persian digits is kept as the query but stored with Latin digits.
        val rows = listOf(
            Row("ساعت چنده", Intent.TIME),
            Row("الان ساعت چند است؟", Intent.TIME),
            Row("امروز چندمه", Intent.DATE),
            Row("امروز چند شنبه است", Intent.DATE),
            Row("امروز چه برنامه‌ای دارم", Intent.TODAY),
            Row("امروز چی دارم", Intent.TODAY),

            Row("به سارا زنگ بزن", Intent.CALL, sara.copy(query = "سارا")),
            Row("سارا رو بگیر", Intent.CALL, sara.copy(query = "سارا")),
            Row("زنگ بزن به دخترم", Intent.CALL, sara.copy(query = "دخترم")),
            Row("با علی رضایی تماس بگیر", Intent.CALL, ali.copy(query = "علی رضایی")),
            Row("لطفا زنگ بزن به سارا", Intent.CALL, sara.copy(query = "سارا")),
            Row("به ۰۹۱۲۳۴۵۶۷۸۹ زنگ بزن", Intent.CALL, Slots(phoneNumber = "09123456789", query = "۰۹۱۲۳۴۵۶۷۸۹")),

            Row("به سارا بگو دیر میام", Intent.MESSAGE, sara.copy(query = "سارا", body = "دیر میام")),
            Row("پیام بده به علی که نون بخره", Intent.MESSAGE, ali.copy(query = "علی", body = "نون بخره")),

            Row(
                "فردا ساعت ۸ یادم بنداز دارو بخورم", Intent.SET_REMINDER,
                Slots(body = "دارو بخورم", at = at(now.plusDays(1).withHour(8)), atText = "فردا ساعت ۸ صبح"),
            ),
            Row(
                "یادم بنداز ساعت ۸:۳۰ شب به علی زنگ بزنم", Intent.SET_REMINDER,
                Slots(body = "به علی زنگ بزنم", at = at(now.withHour(20).withMinute(30)), atText = "امروز ساعت ۸ و نیم شب"),
            ),
            Row(
                "امشب ساعت ۱۲ یادم بنداز قرص بخورم", Intent.SET_REMINDER,
                Slots(body = "قرص بخورم", at = at(now.plusDays(1).withHour(0)), atText = "فردا ساعت ۱۲ شب"),
            ),
            Row(
                "ده دقیقه دیگه یادم بنداز", Intent.SET_REMINDER,
                Slots(at = at(now.plusMinutes(10)), atText = "۱۰ دقیقه دیگر"),
            ),

            Row("خوردم", Intent.DOSE_TAKEN),
            Row("داروم رو خوردم", Intent.DOSE_TAKEN),
            Row("ده دقیقه دیگه", Intent.DOSE_SNOOZE, Slots(minutes = 10), dose),
            Row("بعداً", Intent.DOSE_SNOOZE, ctx = dose),
            Row("یادم نیست", Intent.DOSE_UNSURE, ctx = dose),

            Row("خانه", Intent.NAVIGATE, Slots(screen = VoiceScreen.HOME)),
            Row("برگرد", Intent.NAVIGATE, Slots(screen = VoiceScreen.BACK)),
            Row("داروها", Intent.NAVIGATE, Slots(screen = VoiceScreen.MEDS)),
            Row("پیام‌ها", Intent.NAVIGATE, Slots(screen = VoiceScreen.MESSAGES)),
            Row("برو به برنامه امروز", Intent.NAVIGATE, Slots(screen = VoiceScreen.TODAY)),
            Row("تماس", Intent.NAVIGATE, Slots(screen = VoiceScreen.CALLS)),
            Row("ذره‌بین رو باز کن", Intent.NAVIGATE, Slots(screen = VoiceScreen.READER)),
            Row("برو تنظیمات", Intent.NAVIGATE, Slots(screen = VoiceScreen.SETTINGS)),
            Row("خانواده", Intent.NAVIGATE, Slots(screen = VoiceScreen.FAMILY)),

            Row("برام بخون", Intent.READ_TEXT),
            Row("پیام‌هام رو بخون", Intent.READ_MESSAGES),
            Row("پیام هامو بخون", Intent.READ_MESSAGES),
            Row("تلگرام رو باز کن", Intent.OPEN_APP, Slots(appPackage = "org.telegram.messenger", appLabel = "تلگرام")),

            Row("چی بگم", Intent.HELP),
            Row("کمک", Intent.SOS),
            Row("به اورژانس زنگ بزن", Intent.SOS),
            Row("لغو", Intent.CANCEL),
            Row("نه ولش کن", Intent.CANCEL),

            Row("بله", Intent.CONFIRM_YES, ctx = confirming),
            Row("آره بفرست", Intent.CONFIRM_YES, ctx = confirming),
            Row("نه", Intent.CONFIRM_NO, ctx = confirming),
            Row("نخیر ممنون", Intent.CONFIRM_NO, ctx = confirming),
            // Not a plain no: the caller reads the correction after it.
            Row("نه، بعد از شام", Intent.UNKNOWN, ctx = confirming),
            Row("بله", Intent.UNKNOWN),

            Row("تکرار کن", Intent.VOICE_REPEAT),
            Row("بلندتر", Intent.VOICE_LOUDER),
            Row("آهسته‌تر", Intent.VOICE_SLOWER),
            Row("تندتر", Intent.VOICE_FASTER),
            Row("بسه", Intent.VOICE_STOP),

            Row("جواب بده", Intent.TALK_ANSWER, ctx = talk),
            Row("قطع کن", Intent.TALK_END, ctx = talk),
            Row("رد کن", Intent.TALK_DECLINE, ctx = talk),
            Row("قطع کن", Intent.UNKNOWN),
            Row("هوا چطوره", Intent.UNKNOWN),
        )
        // Collects a message for every failing row instead of stopping at the first, so one run
        // lists all mismatches.
        val wrong = rows.mapNotNull { row ->
            val p = IntentParser.parse(row.text, row.ctx ?: ctx)
            // Any clarification makes the reading not clean.
            val clean = p.needsClarification == null
            // UNKNOWN is a low-confidence reading; everything else is ready to act on.
            val settled = if (row.intent == Intent.UNKNOWN) p.confidence < 0.5f else clean
            // A row passes only if the intent, slots and settledness all match; otherwise its text
            // and the full reading are kept.
            if (p.intent == row.intent && p.slots == row.slots && settled) null
            else "«${row.text}» → ${p.intent} ${p.slots} ${p.needsClarification}"
        }
        assertTrue(wrong.joinToString("\n"), wrong.isEmpty())
    }

    @Test
    fun anAmbiguousNameAsksWhichWithEveryCandidate() {
        val p = IntentParser.parse("به مریم زنگ بزن", ctx)
        assertEquals(Intent.CALL, p.intent)
        // No contact is chosen while the name stays ambiguous.
        assertEquals(null, p.slots.contactId)
        val c = p.needsClarification!!
        assertEquals(ClarificationKind.WHICH_CONTACT, c.kind)
        // The candidates are expected with contact 4 before contact 3, not in the context's order.
        assertEquals(listOf(Candidate("4", "مریم رضایی"), Candidate("3", "مریم کریمی")), c.candidates)
    }

    @Test
    fun anUnknownNameAMissingTimeAndSilenceAreAskedFor() {
        // A name that matches no contact still asks WHICH_CONTACT, with an empty candidate list.
        val nobody = IntentParser.parse("به حسن زنگ بزن", ctx)
        assertEquals(ClarificationKind.WHICH_CONTACT, nobody.needsClarification?.kind)
        assertTrue(nobody.needsClarification!!.candidates.isEmpty())

        val noTime = IntentParser.parse("فردا یادم بنداز نون بخرم", ctx)
        assertEquals(Intent.SET_REMINDER, noTime.intent)
        // The day word is not kept in the slots. Without a clock time, at stays unset and only the
        // body is filled.
        assertEquals(Slots(body = "نون بخرم"), noTime.slots)
        assertEquals(ClarificationKind.MISSING_TIME, noTime.needsClarification?.kind)

        // Whitespace-only input is treated as not heard rather than not understood.
        assertEquals(ClarificationKind.NOT_HEARD, IntentParser.parse("  ", ctx).needsClarification?.kind)
    }
}
