/*
 * Builds one fixed day plan from medications, reminders and dose logs, then checks
 * TodayPlan.build, nextItem and dueMeds against it. build keeps only the enabled items scheduled
 * on that date, sorts them by time, and gives each dose the state from its logs for that exact due
 * time. nextItem and dueMeds then read the built list at a given instant, so the expected values
 * below all trace back to this one list.
 */
package app.aldebex.senior.today

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

/** The day plan's rules: which occurrences, in what order, with which dose state, next and due. */
class TodayPlanTest {

    private val zone = ZoneId.of("Asia/Tehran")
    private val monday = LocalDate.of(2024, 5, 6)
    private fun at(hour: Int, date: LocalDate = monday) = date.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
    private fun daily(vararg hours: Int) = Schedule(times = hours.map { TimeOfDay(it, 0) })
    private fun log(dueAt: Long, state: DoseState, loggedAt: Long) =
        DoseLog("l$loggedAt", "asp", "Aspirin", dueAt, state, loggedAt, DoseSource.SENIOR)

    /**
     * The times are listed out of order, 20 then 8, so the plan's ordering must come from build
     * and not from the schedule.
     */
    private val aspirin = MedicationPlan("asp", "Aspirin", dose = "1 tab", schedule = daily(20, 8), color = "#FFFFFF")
    /**
     * The disabled med, the Saturday-only med, the muted reminder and the next day's one-off are
     * inputs that must not appear on Monday; the 08:00 dose has two logs, UNSURE stamped 09:00 and
     * TAKEN stamped 08:00.
     */
    private val plan = TodayPlan.build(
        listOf(
            aspirin to "/p/asp.jpg",
            MedicationPlan("off", "Off", schedule = daily(9), enabled = false) to null,
            MedicationPlan("sat", "Saturdays", schedule = Schedule(listOf(TimeOfDay(9, 0)), setOf(Weekday.SAT))) to null,
        ),
        listOf(
            Reminder("walk", "Walk", daily(12), note = "park"),
            Reminder("doc", "Doctor", Schedule(oneOffAt = at(8)), kind = ReminderKind.APPOINTMENT),
            Reminder("tomorrow", "Tomorrow", Schedule(oneOffAt = at(8, monday.plusDays(1)))),
            Reminder("muted", "Muted", daily(10), enabled = false),
        ),
        listOf(
            log(at(8), DoseState.UNSURE, at(9)),
            log(at(8), DoseState.TAKEN, at(8)),
            log(at(20, monday.minusDays(1)), DoseState.TAKEN, at(21, monday.minusDays(1))),
        ),
        monday,
        zone,
    )

    @Test
    fun buildListsEnabledOccurrencesOfTheDayInTimeOrderWithTheLatestDoseState() {
        // The 08:00 dose takes UNSURE, the later-stamped of its two logs, and it precedes the
        // appointment at the same time.
        assertEquals(
            listOf(
                TodayItem(TodayKind.MED, "asp", "Aspirin", "1 tab", at(8), DoseState.UNSURE, "#FFFFFF", "/p/asp.jpg"),
                TodayItem(TodayKind.APPOINTMENT, "doc", "Doctor", null, at(8)),
                TodayItem(TodayKind.REMINDER, "walk", "Walk", "park", at(12)),
                // Yesterday's 20:00 log belongs to another occurrence.
                TodayItem(TodayKind.MED, "asp", "Aspirin", "1 tab", at(20), null, "#FFFFFF", "/p/asp.jpg"),
            ),
            plan,
        )
    }

    @Test
    fun nextIsTheFirstItemNotYetDueAndDueMedsCountsDosesStillWaitingForAnAnswer() {
        // At noon the walk is due, so the evening dose is next.
        assertEquals(at(20), TodayPlan.nextItem(plan, at(12))?.at)
        // At exactly 20:00 the last item is already due, so nothing remains and the result is
        // null.
        assertNull(TodayPlan.nextItem(plan, at(20)))

        // The morning dose was answered (unsure); the evening one counts from its time on.
        assertEquals(0, TodayPlan.dueMeds(plan, at(19)))
        // From 20:00 on, the evening dose, which has no log, counts as due.
        assertEquals(1, TodayPlan.dueMeds(plan, at(20)))
        val later = plan.map { if (it.at == at(8) && it.kind == TodayKind.MED) it.copy(state = DoseState.LATER) else it }
        // A LATER answer keeps the morning dose waiting, so it counts even before the evening dose
        // is due.
        assertEquals(1, TodayPlan.dueMeds(later, at(19)))
        val unlogged = later.map { if (it.state == DoseState.LATER) it.copy(state = DoseState.UNLOGGED) else it }
        // UNLOGGED also counts as still waiting, so both doses are due at 20:00.
        assertEquals(2, TodayPlan.dueMeds(unlogged, at(20)))
    }
}
