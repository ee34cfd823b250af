/*
 * Creates a one-off reminder timed from the container clock and hands it to the config repository
 * as a single upsert.
 */
package app.aldebex.senior.settings

import app.aldebex.model.ConfigChange
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.senior.R
import app.aldebex.senior.core.Ids
import app.aldebex.senior.data.ConfigRepository

/** Debug: add a reminder firing ~10s out. */
internal suspend fun addTestReminder(c: app.aldebex.senior.AppContainer) {
  val at = c.clock.now() + 10_000L
  val r =
    Reminder(
      id = Ids.new(),
      title = c.app.getString(R.string.settings_debug_alarm_title),
      schedule = Schedule(oneOffAt = at),
    )
  // The reminder is wrapped in a one-element change list and attributed to the SENIOR source
  // constant.
  c.config.applyChanges(listOf(ConfigChange.ReminderUpsert(r)), ConfigRepository.SENIOR)
}
