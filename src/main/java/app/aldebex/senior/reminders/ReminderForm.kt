/*
 * Immutable reminder form state; its defaults give an empty title, GENERAL kind, once set, offset
 * zero, and both the single time and the schedule at 10:00.
 */
package app.aldebex.senior.reminders

import app.aldebex.model.ReminderKind
import app.aldebex.model.TimeOfDay

data class ReminderForm(
    val title: String = "",
    val kind: ReminderKind = ReminderKind.GENERAL,
    val once: Boolean = true,
    val dayOffset: Int = 0,
    val time: TimeOfDay = TimeOfDay(10, 0),
    val schedule: ScheduleForm = ScheduleForm(listOf(TimeOfDay(10, 0))),
    val error: Int? = null,
    val confirmDelete: Boolean = false,
    val loaded: Boolean = false,
)
