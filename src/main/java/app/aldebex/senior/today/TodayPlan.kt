package app.aldebex.senior.today

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseState
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.senior.reminders.DoseRules
import app.aldebex.senior.reminders.ScheduleMath
import java.time.LocalDate
import java.time.ZoneId

/**
 * The day plan: every occurrence of the enabled medications and reminders on one date, with
 * each medication dose's logged state. Pure, so the screen, voice and the assistant read the
 * same plan.
 */
object TodayPlan {

    /**
     * The plan of [date] in [zone], in time order; at one time, doses come before appointments
     * and reminders. [meds] pairs each plan with its photo path. A dose's state is the latest of
     * the [logs] for that plan and due time, so a log of another occurrence never counts.
     */
    fun build(
        meds: List<Pair<MedicationPlan, String?>>,
        reminders: List<Reminder>,
        logs: List<DoseLog>,
        date: LocalDate,
        zone: ZoneId,
    ): List<TodayItem> {
        val doses = meds.filter { it.first.enabled }.flatMap { (plan, photo) ->
            ScheduleMath.occurrencesOn(plan.schedule, date, zone).map { at ->
                TodayItem(
                    kind = TodayKind.MED,
                    itemId = plan.id,
                    title = plan.name,
                    subtitle = plan.dose,
                    at = at,
                    state = DoseRules.current(logs.filter { it.planId == plan.id && it.dueAt == at }),
                    color = plan.color,
                    photoPath = photo,
                )
            }
        }
        val others = reminders.filter { it.enabled }.flatMap { r ->
            val kind = if (r.kind == ReminderKind.APPOINTMENT) TodayKind.APPOINTMENT else TodayKind.REMINDER
            ScheduleMath.occurrencesOn(r.schedule, date, zone).map { at ->
                TodayItem(kind = kind, itemId = r.id, title = r.title, subtitle = r.note, at = at)
            }
        }
        return (doses + others).sortedWith(compareBy({ it.at }, { it.kind }))
    }

    /** The earliest item whose time has not come yet at [now], or null when none is left today. */
    fun nextItem(items: List<TodayItem>, now: Long): TodayItem? =
        items.filter { !it.isDue(now) }.minByOrNull { it.at }

    /**
     * How many medication doses are due at [now] and still wait for an answer: nothing logged,
     * put off (later) or closed unlogged — the ones the day screen offers Taken and Unsure for.
     */
    fun dueMeds(items: List<TodayItem>, now: Long): Int =
        items.count {
            it.kind == TodayKind.MED && it.isDue(now) &&
                (it.state == null || it.state == DoseState.LATER || it.state == DoseState.UNLOGGED)
        }
}
