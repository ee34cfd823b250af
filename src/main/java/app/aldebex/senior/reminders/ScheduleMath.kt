/*
 * Computes when a Schedule fires, as epoch milliseconds in a given zone. occurrencesOn lists one
 * date's instants, using either a one-off instant or the times filtered by activeOn's date range
 * and weekday check; nextAfter walks forward day by day through occurrencesOn to find the first
 * later instant.
 */
package app.aldebex.senior.reminders

import app.aldebex.model.Schedule
import app.aldebex.model.Weekday
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Platform-free schedule math over java.time types. */
object ScheduleMath {

    /** All occurrence instants (epoch ms, ascending) of `schedule` on `date`. */
    fun occurrencesOn(
        schedule: Schedule,
        date: LocalDate,
        zone: ZoneId,
    ): List<Long> {
        // A set oneOffAt overrides times, days and the date range.
        schedule.oneOffAt?.let { at ->
            // One-off: a single occurrence on the calendar date it falls on
            return if (Instant.ofEpochMilli(at).atZone(zone).toLocalDate() == date) listOf(at) else emptyList()
        }
        if (!activeOn(schedule, date)) return emptyList()
        // Duplicate times are dropped and the rest sorted, so the list is ascending.
        return schedule.times.distinct().sorted().map { t ->
            date.atTime(t.hour, t.minute).atZone(zone).toInstant().toEpochMilli()
        }
    }

    /** Next occurrence strictly after `afterMs`, searching up to MAX_DAYS_AHEAD days ahead. Null if none. */
    fun nextAfter(
        schedule: Schedule,
        afterMs: Long,
        zone: ZoneId,
    ): Long? {
        // A one-off counts only if strictly later; no day search runs.
        schedule.oneOffAt?.let { at ->
            return at.takeIf { it > afterMs }
        }
        if (schedule.times.isEmpty()) return null
        // The search begins on afterMs's own date, so a later time that same day wins.
        var date = Instant.ofEpochMilli(afterMs).atZone(zone).toLocalDate()
        // Covers that date plus 400 more; a schedule starting further out yields null.
        repeat(MAX_DAYS_AHEAD + 1) {
            val endedBy = schedule.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (endedBy != null && date.isAfter(endedBy)) return null
            occurrencesOn(schedule, date, zone).firstOrNull { it > afterMs }?.let { return it }
            date = date.plusDays(1)
        }
        return null
    }

    /**
     * Start and end dates are inclusive; unparsable ones are ignored instead of throwing.
     */
    fun activeOn(
        schedule: Schedule,
        date: LocalDate,
    ): Boolean {
        val start = schedule.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val end = schedule.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (start != null && date.isBefore(start)) return false
        if (end != null && date.isAfter(end)) return false
        return schedule.days.isEmpty() ||
            schedule.days.contains(
                Weekday.fromIso(date.dayOfWeek.value),
            )
    }

    fun startOfDay(
        date: LocalDate,
        zone: ZoneId,
    ): Long = date.atStartOfDay(zone).toInstant().toEpochMilli()

    fun dateOf(
        ms: Long,
        zone: ZoneId,
    ): LocalDate =
        ZonedDateTime
            .ofInstant(Instant.ofEpochMilli(ms), zone)
            .toLocalDate()

    private const val MAX_DAYS_AHEAD = 400
}
