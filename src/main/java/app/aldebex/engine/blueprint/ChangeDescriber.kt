package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.AddressForm
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.model.SeniorConfig
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Config changes in plain Persian, as a family proposal is put before the senior: a short
 * [summary] to speak, the [describe] lines of each change, and the [details] of one change
 * against what is there now.
 */
object ChangeDescriber {

    /** Lines a summary names before it only counts the rest. */
    private const val SUMMARY_LINES = 3

    /** The labels of an item's name, which its line already says. */
    private val NAMES = setOf("نام", "عنوان")

    /**
     * All changes in one sentence without a closing stop: "افزودن مخاطب «سارا» و حذف داروی
     * «آسپرین»"; past three lines the first two are named and the rest counted.
     */
    fun summary(changes: List<ConfigChange>, config: SeniorConfig): String {
        val lines = changes.flatMap { describe(it, config) }
        if (lines.size <= SUMMARY_LINES) return joinAnd(lines)
        val rest = lines.size - (SUMMARY_LINES - 1)
        return joinAnd(lines.take(SUMMARY_LINES - 1) + "${PersianDigits.toPersian(rest)} تغییر دیگر")
    }

    /** What [change] does, one line per item or setting, named as in [config]. */
    fun describe(change: ConfigChange, config: SeniorConfig): List<String> = when (change) {
        is ConfigChange.ContactUpsert -> {
            val old = config.contacts.firstOrNull { it.id == change.contact.id }
            val name = change.contact.name
            listOfNotNull(
                if (old == null) "افزودن مخاطب «$name»" else "تغییر مخاطب «${old.name}»",
                when {
                    change.contact.isEmergency && old?.isEmergency != true -> "«$name» مخاطب اضطراری می‌شود"
                    !change.contact.isEmergency && old?.isEmergency == true -> "«$name» دیگر مخاطب اضطراری نیست"
                    else -> null
                },
            )
        }
        is ConfigChange.ContactRemove ->
            listOf(config.contacts.firstOrNull { it.id == change.id }?.let { "حذف مخاطب «${it.name}»" } ?: "حذف یک مخاطب")
        is ConfigChange.MedicationUpsert ->
            listOf(
                if (config.medications.none { it.id == change.plan.id }) "افزودن داروی «${change.plan.name}»"
                else "تغییر داروی «${change.plan.name}»",
            )
        is ConfigChange.MedicationRemove ->
            listOf(config.medications.firstOrNull { it.id == change.id }?.let { "حذف داروی «${it.name}»" } ?: "حذف یک دارو")
        is ConfigChange.ReminderUpsert ->
            listOf(
                if (config.reminders.none { it.id == change.reminder.id }) "افزودن یادآوری «${change.reminder.title}»"
                else "تغییر یادآوری «${change.reminder.title}»",
            )
        is ConfigChange.ReminderRemove ->
            listOf(config.reminders.firstOrNull { it.id == change.id }?.let { "حذف یادآوری «${it.title}»" } ?: "حذف یک یادآوری")
        is ConfigChange.BlueprintPatchChange -> change.ops.map { op -> describeOp(op, config) }
    }

    /**
     * The facts behind [change]'s first line: for a new or removed item what it holds ("شماره:
     * ۰۹۱۲…"), for an edited one what changes and how ("شماره: از … به …"). Times are shown in
     * [zone]. A blueprint patch says it all in its lines and has no details.
     */
    fun details(change: ConfigChange, config: SeniorConfig, zone: ZoneId): List<String> = when (change) {
        is ConfigChange.ContactUpsert ->
            compare(config.contacts.firstOrNull { it.id == change.contact.id }?.let(::facts), facts(change.contact))
        is ConfigChange.ContactRemove ->
            config.contacts.firstOrNull { it.id == change.id }?.let { compare(null, facts(it)) }.orEmpty()
        is ConfigChange.MedicationUpsert ->
            compare(
                config.medications.firstOrNull { it.id == change.plan.id }?.let { facts(it, zone) },
                facts(change.plan, zone),
            )
        is ConfigChange.MedicationRemove ->
            config.medications.firstOrNull { it.id == change.id }?.let { compare(null, facts(it, zone)) }.orEmpty()
        is ConfigChange.ReminderUpsert ->
            compare(
                config.reminders.firstOrNull { it.id == change.reminder.id }?.let { facts(it, zone) },
                facts(change.reminder, zone),
            )
        is ConfigChange.ReminderRemove ->
            config.reminders.firstOrNull { it.id == change.id }?.let { compare(null, facts(it, zone)) }.orEmpty()
        is ConfigChange.BlueprintPatchChange -> emptyList()
    }

    private fun describeOp(op: BlueprintOp, config: SeniorConfig): String {
        val bp = config.blueprint
        return when (op) {
            is BlueprintOp.SetTypeScale ->
                "اندازهٔ نوشته‌ها از ×${Labels.decimal(bp.type.scale)} به ×${Labels.decimal(op.scale)}"
            is BlueprintOp.SetTheme -> "رنگ‌ها از «${Labels.theme(bp.theme)}» به «${Labels.theme(op.theme)}»"
            is BlueprintOp.SetLayout ->
                "چیدمان صفحهٔ اصلی از «${Labels.layout(bp.layout)}» به «${Labels.layout(op.layout)}»"
            is BlueprintOp.SetVoiceRate -> when {
                op.rate < bp.voice.rate -> "صدا آرام‌تر حرف می‌زند"
                op.rate > bp.voice.rate -> "صدا تندتر حرف می‌زند"
                else -> "سرعت صدا همان می‌ماند"
            }
            is BlueprintOp.SetVoiceFirst -> "گفت‌وگو با صدا پیش از صفحه ${onOff(op.enabled)}"
            is BlueprintOp.SetAutoRead -> "خواندن خودکار پیام‌ها ${onOff(op.enabled)}"
            is BlueprintOp.SetVolumeBoost -> "صدای بلندتر ${onOff(op.enabled)}"
            is BlueprintOp.SetAddress -> {
                val form = if (op.addressForm == AddressForm.TO) "«تو»" else "«شما»"
                if (op.addressAs.isBlank()) "صدا زدن بی‌نام، با $form" else "صدا زدن با نام «${op.addressAs}»، با $form"
            }
        }
    }

    private fun onOff(on: Boolean): String = if (on) "روشن می‌شود" else "خاموش می‌شود"

    /**
     * Each fact of [after] (label to value) against [before]: for a new or removed item ([before]
     * null) all but the name, which its line already gives; else only those that differ, as
     * "from … to …".
     */
    private fun compare(before: Map<String, String>?, after: Map<String, String>): List<String> {
        if (before == null) return after.filterKeys { it !in NAMES }.map { (label, value) -> "$label: $value" }
        return (after.keys + before.keys).mapNotNull { label ->
            val old = before[label]
            val new = after[label]
            when {
                old == new -> null
                old == null -> "$label: $new"
                new == null -> "$label: پاک می‌شود"
                else -> "$label: از $old به $new"
            }
        }
    }

    private fun facts(contact: Contact): Map<String, String> = buildMap {
        put("نام", contact.name)
        if (contact.phones.isNotEmpty()) put("شماره", contact.phones.joinToString("، ") { PersianDigits.toPersian(it) })
        contact.relation?.let { put("نسبت", it) }
    }

    private fun facts(plan: MedicationPlan, zone: ZoneId): Map<String, String> = buildMap {
        put("نام", plan.name)
        plan.dose?.let { put("مقدار", PersianDigits.toPersian(it)) }
        put("زمان", schedule(plan.schedule, zone))
        plan.instructions?.let { put("روش مصرف", it) }
        if (!plan.enabled) put("وضعیت", "خاموش")
    }

    private fun facts(reminder: Reminder, zone: ZoneId): Map<String, String> = buildMap {
        put("عنوان", reminder.title)
        put("زمان", schedule(reminder.schedule, zone))
        reminder.note?.let { put("یادداشت", it) }
        if (!reminder.enabled) put("وضعیت", "خاموش")
    }

    /** "۱۲ مهر ساعت ۰۸:۳۰" for a one-off; "هر روز ساعت ۰۸:۰۰ و ۲۰:۰۰" or "شنبه، دوشنبه ساعت …" otherwise. */
    private fun schedule(s: Schedule, zone: ZoneId): String {
        s.oneOffAt?.let { at ->
            val local = Instant.ofEpochMilli(at).atZone(zone).toLocalDateTime()
            return "${PersianCalendarNames.dayMonth(local.toLocalDate())} ساعت ${PersianTime.clock(local.toLocalTime())}"
        }
        val days = if (s.days.isEmpty()) "هر روز"
        else s.days.sortedBy { it.ordinal }.joinToString("، ") { PersianCalendarNames.weekday(DayOfWeek.of(it.iso)) }
        val times = s.times.sorted().map { PersianDigits.toPersian(it.toString()) }
        return listOfNotNull(
            days,
            if (times.isEmpty()) null else "ساعت " + joinAnd(times),
            s.startDate?.let { "از " + PersianCalendarNames.dayMonth(LocalDate.parse(it)) },
            s.endDate?.let { "تا " + PersianCalendarNames.dayMonth(LocalDate.parse(it)) },
        ).joinToString(" ")
    }

    /** "الف"، "الف و ب"، "الف، ب و ج". */
    private fun joinAnd(items: List<String>): String =
        if (items.size <= 1) items.joinToString("") else items.dropLast(1).joinToString("، ") + " و " + items.last()
}
