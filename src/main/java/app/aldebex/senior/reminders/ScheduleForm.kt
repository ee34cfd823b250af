package app.aldebex.senior.reminders

import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday

/** The form value: fixed times of day plus a weekday set. */
data class ScheduleForm(
    val times: List<TimeOfDay> = listOf(TimeOfDay(8, 0)),
    val days: Set<Weekday> = emptySet(), // empty = every day
)
