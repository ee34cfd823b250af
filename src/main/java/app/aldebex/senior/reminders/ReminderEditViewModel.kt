/*
 * Backs a reminder edit screen. On creation it loads the reminder with the given id, if any, and
 * fills a form state flow, which the screen then changes through update. save checks the form,
 * builds either a one-off or a repeating schedule, and upserts the reminder through the config
 * repository as SENIOR. delete takes two calls: the first only arms confirmation. Problems are
 * reported through the form's error field, and every edit clears it.
 */
package app.aldebex.senior.reminders

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.model.ConfigChange
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.Ids
import app.aldebex.senior.data.ConfigRepository
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Edit a reminder: one-off or repeating. */
class ReminderEditViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    private val id: String?,
) : ViewModel() {

    private val _form: MutableStateFlow<ReminderForm> = MutableStateFlow(ReminderForm())
    val form: StateFlow<ReminderForm> = _form
    /**
     * Set once the initial load finishes. save copies it so the stored id and any other fields are
     * kept. It is null for a new reminder or for an id that is not found.
     */
    private var existing: Reminder? = null

    init {
        viewModelScope.launch {
            existing = id?.let { i ->
                c.config.remindersNow().firstOrNull { it.id == i }
            }
            val r = existing
            val now = c.clock.localNow()
            _form.value = if (r != null) {
                // A one-off's stored millis become a local date-time. dayOffset counts days from
                // today and is clamped at 0, so a reminder stored for tomorrow gives 1, and a past
                // one opens as today. Repeating reminders keep the 10:00 default time and carry
                // their own times and days.
                val at = r.schedule.oneOffAt?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), c.clock.zone()) }
                ReminderForm(
                    title = r.title,
                    kind = r.kind,
                    once = r.schedule.isOneOff,
                    dayOffset = at?.let { ChronoUnit.DAYS.between(now.toLocalDate(), it.toLocalDate()).toInt().coerceAtLeast(0) } ?: 0,
                    time = at?.let { TimeOfDay(it.hour, it.minute) } ?: TimeOfDay(10, 0),
                    schedule = if (r.schedule.isOneOff) ScheduleForm() else ScheduleForm(r.schedule.times, r.schedule.days),
                    loaded = true,
                )
            } else {
                // A new reminder starts at the next whole hour. At 14:37 the time passed is
                // 14*60+60 = 900 minutes.
                ReminderForm(time = TimeOfDay.ofMinutes(now.hour * 60 + 60), loaded = true)
            }
        }
    }

    /**
     * The error is cleared on every edit, so a message stays only until the next change.
     */
    fun update(t: (ReminderForm) -> ReminderForm) = _form.update { t(it).copy(error = null) }

    fun save(onDone: () -> Unit): Job = viewModelScope.launch {
        val f = _form.value
        // A blank title stops the save before anything is written.
        if (f.title.isBlank()) { _form.update { it.copy(error = R.string.error_title_required) }; return@launch }
        val schedule = if (f.once) {
            // A one-off's date is today plus dayOffset in the clock's zone. The resulting instant
            // must be later than now: offset 0 with 09:00 chosen at 10:00 is rejected.
            val date = c.clock.localNow().toLocalDate().plusDays(f.dayOffset.toLong())
            val at = date.atTime(f.time.hour, f.time.minute).atZone(c.clock.zone()).toInstant().toEpochMilli()
            if (at <= c.clock.now()) {
                _form.update { it.copy(error = R.string.error_time_past) }; return@launch
            }
            Schedule(oneOffAt = at)
        } else {
            // Repeating times are deduplicated and sorted before saving. Days pass through
            // unchanged.
            Schedule(times = f.schedule.times.distinct().sorted(), days = f.schedule.days)
        }
        // Only a new reminder gets a fresh id. In both cases the title is trimmed, and the kind
        // and schedule are replaced.
        val r = (existing ?: Reminder(id = Ids.new(), title = f.title, schedule = schedule)).copy(
            title = f.title.trim(), kind = f.kind, schedule = schedule,
        )
        // onDone runs only on an Applied result. Any other result shows the generic error and
        // leaves the screen open.
        val res = c.config.applyChanges(listOf(ConfigChange.ReminderUpsert(r)), ConfigRepository.SENIOR)
        if (res is ConfigApplyResult.Applied) onDone()
        else _form.update { it.copy(error = R.string.contact_error_generic) }
    }

    fun delete(onDone: () -> Unit): Job = viewModelScope.launch {
        if (!_form.value.confirmDelete) {           // first tap arms
            _form.update { it.copy(confirmDelete = true) }; return@launch
        }
        // With no id there is nothing to remove, so the call ends without onDone. The removal
        // result is not checked, so onDone runs whatever it returns.
        val rid = id ?: return@launch
        c.config.applyChanges(listOf(ConfigChange.ReminderRemove(rid)), ConfigRepository.SENIOR)
        onDone()
    }

    /**
     * Disarms the first tap, so the next delete call only arms again.
     */
    fun cancelDelete() = _form.update { it.copy(confirmDelete = false) }
}
