/*
 * Exposes the configured medications and reminders as state flows, and turns a schedule into
 * display text for its next occurrence. Both flows read from the app container's config and stay
 * live for the life of the view model.
 */
package app.aldebex.senior.reminders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.senior.AppContainer
import app.aldebex.senior.data.MedicationItem
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Medications and reminders for display. */
class MedsViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Eagerly starts collecting as soon as the view model is built and keeps collecting until
     * viewModelScope is cancelled. The value is an empty list until the first emission.
     */
    val meds: StateFlow<List<MedicationItem>> = c.config.medications
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList<MedicationItem>())
    val reminders: StateFlow<List<Reminder>> = c.config.reminders
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList<Reminder>())

    fun exactOk(): Boolean = c.alarmScheduler.canScheduleExact()

    /** Description of the next occurrence of [schedule], or null if nothing upcoming. */
    fun next(schedule: Schedule): String? {
        // A null from nextAfter means there is no upcoming occurrence, so the method returns
        // before formatting. Otherwise the epoch millis are turned into a local date-time in the
        // same zone and described relative to the clock's local now.
        val at = ScheduleMath.nextAfter(schedule, c.clock.now(), c.clock.zone()) ?: return null
        return PersianTime.describeWhen(
            LocalDateTime.ofInstant(Instant.ofEpochMilli(at), c.clock.zone()),
            c.clock.localNow(),
        )
    }

}
