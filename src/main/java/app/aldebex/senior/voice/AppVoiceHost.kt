/*
 * Serves the voice assistant in two ways: it runs actions that the on-device intent parser
 * proposes, and it runs the tools that a remote agent asks for by name with JSON input. Both paths
 * read the same live sources: the current blueprint, contacts, medications, reminders, dose log,
 * messages and clock. Both hand device side effects to one lazily built AndroidActionExecutor. The
 * private helpers build today's plan, read unread messages and log doses, and execute, describe
 * and run all share them. For the agent, describe turns a tool call into a spoken question when
 * its input matches known data, and run then performs that tool.
 */
package app.aldebex.senior.voice

import app.aldebex.engine.safety.SafetyContext
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.IntentParser
import app.aldebex.engine.voice.ParseContext
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.ModuleId
import app.aldebex.model.SosTrigger
import app.aldebex.senior.AppContainer
import app.aldebex.senior.assistant.AgentContact
import app.aldebex.senior.assistant.AgentContext
import app.aldebex.senior.assistant.AgentRelay
import app.aldebex.senior.assistant.AgentRunner
import app.aldebex.senior.assistant.AgentUi
import app.aldebex.senior.assistant.AndroidActionExecutor
import app.aldebex.senior.assistant.ToolExecutor
import app.aldebex.senior.assistant.ToolOutcome
import app.aldebex.senior.reminders.ScheduleMath
import app.aldebex.senior.today.TodayItem
import app.aldebex.senior.today.TodayKind
import app.aldebex.senior.today.TodayPlan
import java.time.Instant
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The app's [VoiceHost]: runs parsed voice actions and the agent's tools against the app's data
 * and Android, through [AndroidActionExecutor].
 */
class AppVoiceHost(
    private val c: AppContainer,
    private val navigateTo: (VoiceScreen) -> Unit,
    /** The agent relay, or null when none is available. */
    private val relay: () -> AgentRelay?,
    private val counters: VoiceCounters,
) : VoiceHost, ToolExecutor {

    /**
     * Built on first use, so the executor is never created if no action needs it. The lambda
     * passed in starts SOS with the VOICE trigger, so an emergency raised through the executor
     * goes through the same path as the SOS intent below.
     */
    private val executor: AndroidActionExecutor by lazy { c.actionExecutor { c.sos.press(SosTrigger.VOICE) } }

    /**
     * Takes a fresh snapshot on every call, so the parser always sees the current contacts,
     * installed apps and time. The two flags are passed through unchanged.
     */
    override suspend fun parseContext(expectingConfirmation: Boolean, expectingDose: Boolean): ParseContext {
        val bp = c.config.currentBlueprint()
        return ParseContext(
            now = c.clock.localNow(),
            contacts = c.config.contactsNow().map { it.contact },
            installedApps = c.installedApps.list(),
            addressForm = bp.addressForm,
            zone = c.clock.zone(),
            expectingConfirmation = expectingConfirmation,
            expectingDose = expectingDose,
        )
    }

    override suspend fun safety(): SafetyContext = SafetyContext.from(c.config.currentBlueprint())

    /**
     * Each lookup degrades on its own: a failure reading the unread count gives 0, and a failure
     * building today's plan gives an empty list. A broken source therefore empties only that one
     * fact and does not throw. The spot argument is not used here.
     */
    override suspend fun facts(spot: VoiceSpot): SpotFacts {
        val contacts = c.config.contactsNow()
        val messages = runCatching { c.messages.unreadCount.first() }.getOrDefault(0)
        val items = runCatching { today() }.getOrDefault(emptyList())
        // Only medication items are passed to nextItem, so nextDose describes the next medicine
        // and ignores reminders. It is null when no such item is found.
        val nextMed = TodayPlan.nextItem(items.filter { it.kind == TodayKind.MED }, c.clock.now())
        val nextLine = nextMed?.let {
            val time = Instant.ofEpochMilli(it.at).atZone(c.clock.zone()).toLocalTime()
            "${it.title}، ساعت ${PersianTime.spokenTime(time)}"
        }
        return SpotFacts(
            firstContact = contacts.firstOrNull()?.contact?.name,
            unreadMessages = messages,
            nextDose = nextLine,
            todayCount = items.size,
        )
    }

    override fun navigate(screen: VoiceScreen) = navigateTo(screen)

    override fun count(event: VoiceCounter) = counters.add(event)

    override suspend fun execute(proposal: ActionProposal): String? {
        val slots = proposal.slots
        // The default parse context is used because only the contact list and the current time are
        // needed below.
        val ctx = parseContext()
        return when (proposal.intent) {
            Intent.TIME -> "ساعت ${PersianTime.spokenTime(ctx.now.toLocalTime())} است."
            Intent.DATE -> "امروز ${PersianCalendarNames.spokenDate(ctx.now.toLocalDate())} است."

            Intent.TODAY -> {
                navigate(VoiceScreen.TODAY)
                todaySummary()
            }

            Intent.READ_TEXT -> {
                navigate(VoiceScreen.READER)
                null
            }

            Intent.READ_MESSAGES -> readMessages()

            // A phone number spoken outright wins over a matched contact. Otherwise the first
            // phone of the contact whose id equals the contactId slot is used. If the call does
            // not start, or no number is found, the reply is FAILED.
            Intent.CALL -> {
                val number = slots.phoneNumber
                    ?: ctx.contacts.firstOrNull { it.id == slots.contactId }?.phones?.firstOrNull()
                if (number != null && executor.call(number)) {
                    "دارم به ${slots.contactName ?: PersianDigits.toPersian(number)} زنگ می‌زنم."
                } else FAILED
            }

            Intent.MESSAGE -> {
                val number = slots.phoneNumber
                    ?: ctx.contacts.firstOrNull { it.id == slots.contactId }?.phones?.firstOrNull()
                // A null body becomes an empty message, so the compose screen still opens. The
                // reply asks the user to press send, because the message is only prepared here.
                if (number != null && executor.sendMessage(number, slots.body.orEmpty())) {
                    "پیام آماده است. دکمهٔ فرستادن را بزنید."
                } else FAILED
            }

            Intent.SET_REMINDER -> {
                // With no resolved time there is nothing to schedule, so the function returns
                // FAILED at once.
                val at = slots.at ?: return FAILED
                // A blank or missing body falls back to a fixed default label.
                val label = slots.body?.takeIf { it.isNotBlank() } ?: "یادآوری"
                if (executor.setReminder(at, label)) {
                    "باشه. ${slots.atText.orEmpty()} یادآوری می‌کنم."
                } else FAILED
            }

            Intent.OPEN_APP -> {
                val pkg = slots.appPackage
                if (pkg != null && executor.openApp(pkg)) {
                    "${slots.appLabel.orEmpty()} باز شد."
                } else FAILED
            }

            // Only TAKEN can be logged by a spoken reply here. Snooze and unsure get the "nothing
            // waiting" reply below whatever the plan holds.
            Intent.DOSE_TAKEN -> logDose(DoseState.TAKEN)
            Intent.DOSE_SNOOZE, Intent.DOSE_UNSURE -> "الان دارویی منتظر جواب نیست."

            // Returns null, so this branch supplies no spoken reply of its own. It presses SOS and
            // then moves to the home screen.
            Intent.SOS -> {
                c.sos.press(SosTrigger.VOICE)
                navigate(VoiceScreen.HOME)
                null
            }

            else -> null
        }
    }

    // region Grounded lookups

    /** Today's plan: medications, reminders and the doses logged today. */
    private suspend fun today(): List<TodayItem> {
        // Both the date and the day start are computed in the device zone. The dose query covers
        // the window from that start to start plus DAY_MS.
        val zone = c.clock.zone()
        val date = ScheduleMath.dateOf(c.clock.now(), zone)
        val from = ScheduleMath.startOfDay(date, zone)
        return TodayPlan.build(
            c.config.medicationsNow().map { it.plan to it.photoPath },
            c.config.remindersNow(),
            c.doses.between(from, from + DAY_MS).first(),
            date,
            zone,
        )
    }

    /** The spoken summary of today's plan and its next item. */
    suspend fun todaySummary(): String {
        val items = today()
        if (items.isEmpty()) return "امروز کاری در برنامه نیست."
        val now = c.clock.now()
        // Takes the first item, in the order the plan returns them, whose time is later than now.
        // For example, with items at 08:00 and 20:00 and the time 12:00, the 20:00 item is
        // announced.
        val next = items.firstOrNull { it.at > now }
        val zone = c.clock.zone()
        val opener = "امروز ${PersianDigits.toPersian(items.size)} کار در برنامه است."
        val tail = if (next != null) {
            val time = Instant.ofEpochMilli(next.at).atZone(zone).toLocalTime()
            "بعدی: ${next.title}، ساعت ${PersianTime.spokenTime(time)}."
        } else "کار دیگری تا آخر روز نیست."
        return "$opener $tail"
    }

    /** Spoken text for up to [MAX_READ] unread messages; the non-voice ones are marked read. */
    private suspend fun readMessages(): String {
        // Only unread messages addressed to the senior count. Messages sent in the other direction
        // are skipped even when unread.
        val unread = c.messages.all.first().filter { !it.read && it.message.direction == MessageDirection.TO_SENIOR }
        if (unread.isEmpty()) return "پیام تازه‌ای نیست."
        // For example, with five unread messages the first three are spoken and the reply ends
        // with a note that two more remain.
        val lines = unread.take(MAX_READ).map {
            val message = it.message
            when (message.kind) {
                MessageKind.TEXT -> "${message.fromName} نوشته: ${message.text ?: ""}"
                MessageKind.VOICE -> "${message.fromName} پیام صوتی فرستاده. در صفحهٔ پیام‌ها پخش می‌شود."
                MessageKind.PHOTO -> "${message.fromName} عکس فرستاده.${message.text?.let { text -> " $text" } ?: ""}"
            }
        }
        // Voice messages stay unread because they are only announced, not played. Each markRead is
        // wrapped on its own, so one failure does not stop the rest or the spoken reply.
        unread.take(MAX_READ).filter { it.message.kind != MessageKind.VOICE }
            .forEach { runCatching { c.messages.markRead(it.message.id) } }
        val more = if (unread.size > MAX_READ) " ${PersianDigits.toPersian(unread.size - MAX_READ)} پیام دیگر هم هست." else ""
        return lines.joinToString(" ") + more
    }

    /** Logs the most recent medication that's currently due, with the given state. */
    private suspend fun logDose(state: DoseState): String {
        val now = c.clock.now()
        // Picks the latest medication whose time has passed and which has no answer yet or was
        // snoozed with LATER. For example, at 14:00 with 08:00 taken and 13:00 unanswered, the
        // 13:00 dose is logged.
        val due = today()
            .filter { it.kind == TodayKind.MED && it.at <= now && (it.state == null || it.state == DoseState.LATER) }
            .maxByOrNull { it.at }
            ?: return "الان دارویی منتظر جواب نیست."
        // Records the plan item's own id, title and time, not the current time, so the dose stays
        // tied to its slot.
        c.doses.record(due.itemId, due.title, due.at, state, DoseSource.SENIOR)
        return "ثبت شد: ${due.title}."
    }

    // endregion

    // region The agent

    override suspend fun agent(ui: AgentUi): AgentRunner? {
        // Four gates in order: a relay exists, server help is on in settings, the assistant module
        // is in the blueprint, and the relay reports that it is available. If any gate fails the
        // result is null. An exception from available() counts as unavailable.
        val r = relay() ?: return null
        if (!c.settings.current().serverHelp) return null
        if (ModuleId.ASSISTANT !in c.config.currentBlueprint().modules) return null
        if (!runCatching { r.available() }.getOrDefault(false)) return null
        return AgentRunner(r, this, ui)
    }

    /**
     * The spot name is lowercased with Locale.ROOT so the text does not change with the device
     * language.
     */
    override suspend fun agentContext(spot: VoiceSpot): AgentContext =
        AgentContext(
            spot.name.lowercase(Locale.ROOT),
            c.config.contactsNow()
                .map { AgentContact(it.contact.id, it.contact.name) },
            c.clock.now(),
            c.clock.zone().id,
        )

    /**
     * Returns null when the key is missing, when the value is a JSON null, or when it is not a
     * primitive.
     */
    private fun str(input: JsonObject, key: String): String? = input[key]?.jsonPrimitive?.contentOrNull

    /**
     * Builds the spoken confirmation for a tool call only after matching its input to real data.
     * An unknown contact, plan or proposal, blank text, a time that cannot be parsed, or an
     * unhandled tool name all give null.
     */
    override suspend fun describe(name: String, input: JsonObject): String? {
        val contacts = c.config.contactsNow().map { it.contact }
        return when (name) {
            "call_contact" -> {
                val who = contacts.firstOrNull { it.id == str(input, "contactId") } ?: return null
                "به ${who.name} زنگ بزنم؟"
            }
            "send_message" -> {
                val who = contacts.firstOrNull { it.id == str(input, "contactId") } ?: return null
                val text = str(input, "text")?.takeIf { it.isNotBlank() } ?: return null
                "به ${who.name} بگم «$text»؟"
            }
            "set_reminder" -> {
                val text = str(input, "text")?.takeIf { it.isNotBlank() } ?: return null
                val whenMillis = whenOf(input) ?: return null
                // Converts the requested instant to local time in the device zone, so describeWhen
                // compares it with the local now.
                val zdt = Instant.ofEpochMilli(whenMillis).atZone(c.clock.zone()).toLocalDateTime()
                val relative = PersianTime.describeWhen(zdt, c.clock.localNow())
                "$relative یادآوری کنم «$text»؟"
            }
            "answer_proposal" -> {
                val id = str(input, "proposalId") ?: return null
                val found = c.proposals.awaiting.first()
                    .firstOrNull { it.proposal.id == id } ?: return null
                // A missing or non-boolean "accept" gives null rather than guessing whether to
                // accept or reject.
                val accept = input["accept"]?.jsonPrimitive?.booleanOrNull ?: return null
                "پیشنهاد ${found.proposal.createdByName} («${found.summary.trim().trimEnd('.')}») " +
                    (if (accept) "را قبول کنم؟" else "را رد کنم؟")
            }
            "log_dose" -> {
                val item = c.config.medicationsNow()
                    .firstOrNull { it.plan.id == str(input, "planId") } ?: return null
                "ثبت کنم که ${item.plan.name} خورده شد؟"
            }
            else -> null
        }
    }

    /**
     * Every refusal and failure branch builds its ToolOutcome with true as the second argument,
     * and every success branch omits it. The module checks use the blueprint read once at the top
     * of the call.
     */
    override suspend fun run(name: String, input: JsonObject): ToolOutcome {
        val bp = c.config.currentBlueprint()
        val contacts = c.config.contactsNow().map { it.contact }
        return when (name) {
            "start_sos" -> {
                c.sos.press(SosTrigger.VOICE)
                navigate(VoiceScreen.HOME)
                ToolOutcome("کمک فوری شروع شد؛ شمارش لغو روی صفحه است")
            }
            "get_medications" -> {
                // Only enabled plans are listed, each as "id: name". The ids let the agent pass
                // planId to log_dose afterwards.
                if (ModuleId.MEDS !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else ToolOutcome(c.config.medicationsNow().filter { it.plan.enabled }
                    .joinToString("؛ ") { "${it.plan.id}: ${it.plan.name}" }
                    .ifBlank { "دارویی ثبت نشده." })
            }
            "get_unread_messages" -> {
                if (ModuleId.MESSAGES !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else ToolOutcome(readMessages())
            }
            "call_contact" -> {
                if (ModuleId.CALLS !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else {
                    val who = contacts.firstOrNull { it.id == str(input, "contactId") }
                        ?: return ToolOutcome(NOT_FOUND, true)
                    // Only the contact's first phone is dialled. A contact with no phones is
                    // refused before the executor is reached.
                    val number = who.phones.firstOrNull()
                        ?: return ToolOutcome("شماره ندارد", true)
                    if (executor.call(number)) ToolOutcome("تماس گرفته شد") else ToolOutcome(FAILED, true)
                }
            }
            "set_reminder" -> {
                val text = str(input, "text")?.takeIf { it.isNotBlank() }
                    ?: return ToolOutcome("متن خالی", true)
                // The time must be strictly later than now, so a past or current time is refused,
                // as is one that cannot be parsed.
                val whenMillis = whenOf(input)?.takeIf { it > c.clock.now() }
                    ?: return ToolOutcome("زمان نامعتبر", true)
                if (executor.setReminder(whenMillis, text)) ToolOutcome("ثبت شد")
                else ToolOutcome(FAILED, true)
            }
            "send_message" -> {
                if (ModuleId.MESSAGES !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else {
                    val who = contacts.firstOrNull { it.id == str(input, "contactId") }
                        ?: return ToolOutcome(NOT_FOUND, true)
                    val text = str(input, "text")?.takeIf { it.isNotBlank() }
                        ?: return ToolOutcome("متن خالی", true)
                    val number = who.phones.firstOrNull()
                        ?: return ToolOutcome("شماره ندارد", true)
                    if (executor.sendMessage(number, text)) ToolOutcome("پیام آماده شد")
                    else ToolOutcome(FAILED, true)
                }
            }
            "open_app" -> {
                // The parser grounds the spoken label against the installed apps.
                val label = str(input, "label") ?: return ToolOutcome("نام برنامه نیامده", true)
                // Runs the spoken-style sentence through the same parser the voice path uses. If
                // no installed app matches the label, appPackage is null.
                val pkg = IntentParser.parse("$label رو باز کن", parseContext())
                    .slots.appPackage
                    ?: return ToolOutcome("این برنامه روی گوشی نیست", true)
                if (executor.openApp(pkg)) ToolOutcome("باز شد") else ToolOutcome("باز نشد", true)
            }
            "open_screen" -> {
                // Matches an enum name ignoring case. A missing "screen" key compares against
                // null, matches nothing, and is refused.
                val screen = VoiceScreen.entries
                    .firstOrNull { it.name.equals(str(input, "screen"), ignoreCase = true) }
                    ?: return ToolOutcome("صفحهٔ نامعتبر", true)
                navigate(screen)
                ToolOutcome("باز شد")
            }
            "start_reader" -> {
                if (ModuleId.READER !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else { navigate(VoiceScreen.READER); ToolOutcome("باز شد") }
            }
            "get_time_date" -> {
                // Reuses execute so the agent hears exactly the time and date wording that the
                // direct voice commands use.
                val t = execute(ActionProposal(Intent.TIME, confidence = 1f))
                val d = execute(ActionProposal(Intent.DATE, confidence = 1f))
                ToolOutcome("$t $d")
            }
            "answer_proposal" -> {
                val id = str(input, "proposalId") ?: return ToolOutcome(NOT_FOUND, true)
                // The id must be among the proposals still awaiting an answer, so an id that is
                // stale or already answered is refused before reject or approve is called.
                val known = c.proposals.awaiting.first().any { it.proposal.id == id }
                if (!known) return ToolOutcome(NOT_FOUND, true)
                val accept = input["accept"]?.jsonPrimitive?.booleanOrNull
                    ?: return ToolOutcome("پاسخ نامعتبر", true)
                // Rejecting always reports success. Approving reports success only when approve
                // returns true.
                if (!accept) { c.proposals.reject(id); ToolOutcome("رد شد") }
                else if (c.proposals.approve(id)) ToolOutcome("قبول شد")
                else ToolOutcome(FAILED, true)
            }
            "get_today_plan" -> ToolOutcome(
                listOfNotNull(
                    if (ModuleId.TODAY in bp.modules) todaySummary() else null,
                    proposalsLine(),
                ).joinToString(" ").ifBlank { "چیزی در برنامه نیست." },
            )
            "set_voice" -> {
                // Any rate value other than the three handled ones is ignored silently, and the
                // call still reports success.
                when (str(input, "rate")) {
                    "slower" -> c.speech.slower()
                    "faster" -> c.speech.faster()
                    "normal" -> c.speech.resetSession()
                }
                if (str(input, "volume") == "louder") {
                    // Besides raising the volume, this turns on the loud flag for earcons.
                    c.louder()
                    c.earcons.loud = true
                }
                ToolOutcome("انجام شد")
            }
            "get_status" -> {
                // The percent can be null, and then the reply says the battery state is unknown
                // instead of giving a number.
                val level = c.deviceStatus.batteryNow().percent
                val text = if (level != null) "باتری ${PersianDigits.toPersian(level)} درصد." else "وضعیت باتری معلوم نیست."
                ToolOutcome(text)
            }
            "record_mood" -> ToolOutcome("ثبت حال روزانه با صدا هنوز نیست", true)
            "speak_text" -> ToolOutcome("گفته می‌شود")
            "log_dose" -> {
                if (ModuleId.MEDS !in bp.modules) ToolOutcome(MODULE_OFF, true)
                else {
                    val plan = c.config.medicationsNow()
                        .firstOrNull { it.plan.id == str(input, "planId") }
                        ?.plan ?: return ToolOutcome(NOT_FOUND, true)
                    // Any missing or unrecognised state is logged as TAKEN.
                    val state = when (str(input, "state")) {
                        "snoozed" -> DoseState.LATER
                        "unsure" -> DoseState.UNSURE
                        else -> DoseState.TAKEN
                    }
                    val now = c.clock.now()
                    // Unlike logDose, this ignores any answer already recorded. It takes this
                    // plan's latest slot that has passed today, so repeating the call records that
                    // slot again.
                    val todayItem = today().filter { it.kind == TodayKind.MED && it.itemId == plan.id && it.at <= now }
                        .maxByOrNull { it.at }
                        ?: return ToolOutcome("امروز نوبتی از این دارو نرسیده", true)
                    c.doses.record(plan.id, plan.name, todayItem.at, state, DoseSource.SENIOR)
                    ToolOutcome("ثبت شد")
                }
            }
            else -> ToolOutcome("این کار با صدا انجام نمی‌شود.", true)
        }
    }

    /** Pending proposals, one entry each, or null when there are none. */
    private suspend fun proposalsLine(): String? {
        // A failure reading the proposals is treated as having none, so get_today_plan can still
        // answer.
        val awaiting = runCatching { c.proposals.awaiting.first() }.getOrDefault(emptyList())
        if (awaiting.isEmpty()) return null
        return "پیشنهادهای منتظر جواب: " + awaiting.joinToString("؛ ") {
            "${it.proposal.id}: ${it.proposal.createdByName} — ${it.summary}"
        }
    }

    /** The "when" input as epoch millis: a number, or a local date-time in the device's zone. */
    private fun whenOf(input: JsonObject): Long? {
        // A missing key or a non-primitive value gives null.
        val v = input["when"]?.jsonPrimitive ?: return null
        // Integer input is taken as epoch millis directly.
        v.longOrNull?.let { return it }
        // Fractional millis are truncated toward zero by toLong. For example, 1500.9 becomes 1500.
        v.doubleOrNull?.let { return it.toLong() }
        // Anything else is parsed as an ISO local date-time and placed in the device zone. Parse
        // failures give null.
        return runCatching {
            LocalDateTime.parse(v.content).atZone(c.clock.zone()).toInstant().toEpochMilli()
        }.getOrNull()
    }

    // endregion

    companion object {
        const val FAILED = "انجام نشد."
        const val NOT_FOUND = "این مورد در گوشی نیست"
        const val MODULE_OFF = "این بخش روشن نیست"
        /**
         * At most this many unread messages are spoken, and only those are marked read, in one
         * readMessages call.
         */
        const val MAX_READ = 3
        /**
         * The number of milliseconds in 24 hours, used as the length of the dose query window.
         */
        const val DAY_MS = 86_400_000L
    }
}
