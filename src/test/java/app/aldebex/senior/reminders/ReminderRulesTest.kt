/*
 * Pins down ScheduleMath.nextAfter and DoseRules.shouldWriteUnlogged using epoch millis built in a
 * fixed zone, so the results do not depend on the machine's time zone. nextAfter must return a
 * time strictly after the given instant, only on a scheduled weekday, and null once the end date
 * or a past one-off rules out any later time. An unlogged entry is written only if no log other
 * than UNLOGGED is stamped at or after the fire time.
 */
package app.aldebex.senior.reminders

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

/** The schedule and dose rules the alarms rest on. */
class ReminderRulesTest {

    private val zone = ZoneId.of("Asia/Tehran")
    private val monday = LocalDate.of(2024, 5, 6)
    private fun ms(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun nextAfterIsStrictlyLaterOnAScheduledDayAndStopsAtTheEndDate() {
        val mondays = Schedule(times = listOf(TimeOfDay(8, 0)), days = setOf(Weekday.MON))
        // Exactly at Monday 08:00 the next one is a week later.
        assertEquals(ms(monday.plusDays(7), 8), ScheduleMath.nextAfter(mondays, ms(monday, 8), zone))
        assertEquals(ms(monday, 8), ScheduleMath.nextAfter(mondays, ms(monday, 8) - 1, zone))
        // An end date six days after Monday excludes the following Monday, so no later occurrence
        // exists.
        assertNull(ScheduleMath.nextAfter(mondays.copy(endDate = monday.plusDays(6).toString()), ms(monday, 8), zone))
        // A one-off in the past never fires again.
        assertNull(ScheduleMath.nextAfter(Schedule(oneOffAt = ms(monday, 8)), ms(monday, 9), zone))
    }

    @Test
    fun unloggedIsWrittenOnlyWhenNoAnswerCameSinceTheAlertFired() {
        val fired = ms(monday, 8)
        fun log(state: DoseState, at: Long) = DoseLog("l$at$state", "p", "P", fired, state, at, DoseSource.SENIOR)
        assertTrue(DoseRules.shouldWriteUnlogged(emptyList(), fired))
        // A TAKEN log one millisecond before the fire and an UNLOGGED log after it both leave the
        // dose unanswered.
        assertTrue(DoseRules.shouldWriteUnlogged(listOf(log(DoseState.TAKEN, fired - 1), log(DoseState.UNLOGGED, fired + 1)), fired))
        assertFalse(DoseRules.shouldWriteUnlogged(listOf(log(DoseState.LATER, fired)), fired))
    }
}
