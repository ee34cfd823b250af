package app.aldebex.senior.calls

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.engine.blueprint.ViolationCode
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.data.ConfigRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The add/edit screen's model.
 *
 * Validation only requires a non-blank name and a phone number with at least three digits.
 *
 * Deleting is confirmed: each press below the threshold advances the confirm counter, and the
 * press after that commits the removal.
 */
class ContactEditViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    /** Null = the add screen. */
    private val id: String?,
) : ViewModel() {

    private val _form = MutableStateFlow(ContactForm(id = id))
    val form: StateFlow<ContactForm> = _form

    init {
        viewModelScope.launch {
            val existing = id?.let { eid -> c.config.contactsNow().firstOrNull { it.contact.id == eid } }
            val restored = saved.get<String>("name")
            // This runs asynchronously. Until it finishes the form keeps its initial state,
            // without loaded set.
            _form.value = when {
                // Process death mid-edit: the saved typing is the record.
                restored != null -> ContactForm(
                    id = id,
                    name = restored,
                    relation = saved.get<String>("relation").orEmpty(),
                    phone = saved.get<String>("phone").orEmpty(),
                    emergency = saved.get<Boolean>("emergency") ?: false,
                    photoPath = existing?.photoPath,
                    loaded = true,
                )
                existing != null -> ContactForm(
                    id = id,
                    name = existing.contact.name,
                    relation = existing.contact.relation.orEmpty(),
                    phone = existing.contact.phones.firstOrNull().orEmpty(),
                    emergency = existing.contact.isEmergency,
                    photoPath = existing.photoPath,
                    loaded = true,
                )
                else -> {
                    // With no emergency contact yet, the new contact starts pre-checked as one;
                    // the checkbox stays freely togglable.
                    val first = c.config.contactsNow().none { it.contact.isEmergency }
                    ContactForm(id = id, emergency = first, loaded = true)
                }
            }
        }
    }

    /** Field edits mirror into SavedStateHandle so a dying process restores the typing. */
    fun update(transform: (ContactForm) -> ContactForm) {
        // Any edit clears a shown validation or rejection error. The copy is taken after the
        // update so the saved fields match the stored form.
        _form.update { transform(it).copy(error = null) }
        _form.value.let {
            saved["name"] = it.name
            saved["relation"] = it.relation
            saved["phone"] = it.phone
            saved["emergency"] = it.emergency
        }
    }

    /**
     * Takes a picture from the picker or the camera. The bytes are copied into `media/contacts/`
     * under a per-edit name. If the copy fails, the form is left untouched.
     */
    fun setPhoto(uri: Uri) = viewModelScope.launch {
        // A fresh six-character suffix gives each pick its own file name, so a second pick does
        // not overwrite the first.
        val file = c.media.copyFrom(c.app, uri, "contacts", "${id ?: "new"}-${Ids.new().take(6)}.jpg")
            ?: return@launch
        _form.update { it.copy(photoPath = file.absolutePath) }
    }

    fun removePhoto() = _form.update { it.copy(photoPath = null) }

    fun save(onDone: () -> Unit) = viewModelScope.launch {
        val f = _form.value
        val phone = Telephony.normalize(f.phone)
        val error = when {
            f.name.isBlank() -> ContactError.NAME
            // Digits are counted after normalization, so "12 3" passes and "+1 2" (two digits)
            // fails.
            phone.count { it.isDigit() } < 3 -> ContactError.PHONE
            else -> null
        }
        if (error != null) {
            _form.update { it.copy(error = error) }
            return@launch
        }
        // Edits keep every field the editor doesn't show.
        val existing = id?.let { eid -> c.config.contactsNow().firstOrNull { it.contact.id == eid } }
        // Name and phones given to the constructor are replaced by the copy below. Only id and
        // order survive from it.
        val contact = (existing?.contact ?: Contact(
            id = Ids.new(), name = f.name, phones = listOf(phone),
            order = c.config.contactsNow().size,
        )).copy(
            name = f.name.trim(),
            relation = f.relation.trim().takeIf { it.isNotBlank() },
            // Only the primary number is editable here; a multi-number contact keeps its
            // numbers 2…n.
            phones = listOf(phone) + existing?.contact?.phones.orEmpty().drop(1),
            isEmergency = f.emergency,
        )
        handle(c.config.applyChanges(
            listOf(ConfigChange.ContactUpsert(contact)),
            ConfigRepository.SENIOR,
            // The picked photo is recorded against the contact id.
            mapOf(contact.id to f.photoPath),
        ), onDone)
    }

    fun delete(onDone: () -> Unit) = viewModelScope.launch {
        val f = _form.value
        // The counter values 0 and 1 only advance it. The removal runs on the press after it has
        // reached 2, so a counter starting at 0 deletes on the third press.
        if (f.confirmDelete < 2) {
            // Not confirmed enough yet: advance the confirm counter instead of deleting.
            _form.update { it.copy(confirmDelete = it.confirmDelete + 1) }
            return@launch
        }
        // On the add screen there is nothing to remove, even with the counter at 2.
        val eid = id ?: return@launch
        handle(c.config.applyChanges(listOf(ConfigChange.ContactRemove(eid)), ConfigRepository.SENIOR), onDone)
    }

    fun cancelDelete() = _form.update { it.copy(confirmDelete = 0) }

    private fun handle(result: ConfigApplyResult, onDone: () -> Unit) = when (result) {
        is ConfigApplyResult.Applied -> {
            // Clearing only "name" is enough: restore is keyed on "name" being present, so the
            // other saved fields are ignored from now on.
            saved.remove<String>("name")
            onDone()
        }
        is ConfigApplyResult.Rejected -> _form.update {
            // A rejected change also resets the delete confirmation, so a retry must be confirmed
            // again from the start.
            it.copy(
                confirmDelete = 0,
                error = if (result.violations.any { v -> v.code == ViolationCode.LAST_EMERGENCY_CONTACT })
                    ContactError.LAST_EMERGENCY else ContactError.GENERIC,
            )
        }
    }
}
