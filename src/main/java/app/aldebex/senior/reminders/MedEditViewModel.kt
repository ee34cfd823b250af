/*
 * Backs the medication edit screen, with all screen state held in the form flow. The init
 * coroutine finds the plan matching id in the config and fills both existing and the form. save
 * merges the form into existing, or into a new plan, and upserts it. delete removes the plan after
 * a two-step confirmation.
 */
package app.aldebex.senior.reminders

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.model.ConfigChange
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.Ids
import app.aldebex.senior.data.ConfigRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// スケジュールは時刻＋曜日セットで表現する。
class MedEditViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    private val id: String?,
) : ViewModel() {

    /**
     * Plan found at init. save copies it so that fields the form does not edit are kept. It is
     * null when id is null or matches no medication.
     */
    private var existing: MedicationPlan? = null

    private val _form = MutableStateFlow(MedForm())

    val form: StateFlow<MedForm> = _form

    init {
        viewModelScope.launch {
            existing = id?.let { medId ->
                c.config.medicationsNow().firstOrNull { it.plan.id == medId }?.plan
            }
            // A loaded plan with no times gets a default 8:00 entry. loaded is set true in both
            // branches.
            _form.value = existing?.let { m ->
                MedForm(
                    name = m.name,
                    dose = m.dose ?: "",
                    instructions = m.instructions ?: "",
                    schedule = ScheduleForm(
                        times = m.schedule.times.ifEmpty { listOf(TimeOfDay(8, 0)) },
                        days = m.schedule.days,
                    ),
                    important = m.important,
                    color = m.color,
                    enabled = m.enabled,
                    loaded = true,
                )
            } ?: MedForm(loaded = true)
        }
    }

    // 編集のたびにエラー表示を消す。
    fun update(t: (MedForm) -> MedForm) {
        _form.update { t(it).copy(error = null) }
    }

    fun save(onDone: () -> Unit): Job = viewModelScope.launch {
        val f = _form.value
        // A blank name leaves the form as it is and only sets the required-title error.
        if (f.name.isBlank()) {
            _form.update { it.copy(error = R.string.error_title_required) }
            return@launch
        }
        val base = existing ?: MedicationPlan(
            id = Ids.new(),
            name = f.name,
            schedule = Schedule(),
        )
        // Times are de-duplicated and sorted, so [20:00, 8:00, 20:00] becomes [8:00, 20:00]. A
        // blank dose or blank instructions become null.
        val updated = base.copy(
            name = f.name.trim(),
            dose = f.dose.trim().ifBlank { null },
            instructions = f.instructions.trim().ifBlank { null },
            schedule = Schedule(
                times = f.schedule.times.distinct().sorted(),
                days = f.schedule.days,
            ),
            color = f.color,
            enabled = f.enabled,
            important = f.important,
        )
        // onDone runs only for an Applied result; any other result shows the generic error.
        val res = c.config.applyChanges(listOf(ConfigChange.MedicationUpsert(updated)), ConfigRepository.SENIOR)
        if (res is ConfigApplyResult.Applied) onDone()
        else _form.update { it.copy(error = R.string.contact_error_generic) }
    }

    fun delete(onDone: () -> Unit): Job = viewModelScope.launch {
        // The first call only arms confirmDelete; a call made while it is armed removes the plan.
        if (!_form.value.confirmDelete) {
            _form.update { it.copy(confirmDelete = true) }
            return@launch
        }
        // With no id, nothing is removed and onDone is not called.
        val medId = id ?: return@launch
        c.config.applyChanges(listOf(ConfigChange.MedicationRemove(medId)), ConfigRepository.SENIOR)
        onDone()
    }

    fun cancelDelete() { _form.update { it.copy(confirmDelete = false) } }
}
