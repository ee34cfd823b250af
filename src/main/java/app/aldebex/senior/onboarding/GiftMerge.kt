package app.aldebex.senior.onboarding

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianText
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SetupPackContents

/**
 * Вычисляет аддитивное слияние подарка с уже настроенным конфигом — строго без
 * перезаписи. Результат — список готовых ConfigChange; пусто, если добавлять нечего.
 */
object GiftMerge {

    private const val NATIONAL_DIGITS = 10

    data class Result(
        val contacts: List<Contact>,
        val medications: List<MedicationPlan>,
        val reminders: List<Reminder>,
        val changes: List<ConfigChange>,
        val addedContacts: Int,
        val addedMedications: Int,
        val addedReminders: Int,
    ) {
        /**
         * An emergency upgrade alone makes this false even when all three added counts are zero.
         */
        val addsNothing: Boolean get() = changes.isEmpty()
    }

    /**
     * @param newId поставщик свежих id — для случаев, когда id из подарка уже
     *   занят в конфиге.
     */
    fun merge(existing: SeniorConfig, contents: SetupPackContents, newId: () -> String): Result {
        val changes = mutableListOf<ConfigChange>()

        // --- Контакты: ключ = цифры телефона. Нет такого номера — добавить под
        //     своим именем подарка; номер есть — не трогать, кроме повышения до
        //     emergency; emergency-флаг не понижаем.
        val contacts = existing.contacts.toMutableList()
        var addedContacts = 0
        for (incoming in contents.contacts) {
            val incomingEmergency = incoming.isEmergency || incoming.id == contents.emergencyContactId
            // Empty keys are dropped so digitless numbers never match; a contact with no usable
            // phone is always treated as new.
            val phones = incoming.phones.map(::phoneKey).filter { it.isNotEmpty() }.toSet()
            val match = contacts.indexOfFirst { c -> c.phones.any { phoneKey(it) in phones } }
            when {
                match >= 0 -> {
                    val c = contacts[match]
                    // Only an upgrade is emitted; it counts as a change but not in addedContacts.
                    if (incomingEmergency && !c.isEmergency) {
                        val upgraded = c.copy(isEmergency = true)
                        contacts[match] = upgraded
                        changes += ConfigChange.ContactUpsert(upgraded)
                    }
                }
                // Past 20 contacts an unmatched incoming contact is skipped silently.
                contacts.size < 20 -> {
                    // A gift id already taken in the config is replaced by a fresh one.
                    val id = if (contacts.any { it.id == incoming.id }) newId() else incoming.id
                    val added = incoming.copy(id = id, isEmergency = incomingEmergency,
                        order = (contacts.maxOfOrNull { it.order } ?: -1) + 1)
                    contacts += added
                    changes += ConfigChange.ContactUpsert(added)
                    addedContacts++
                }
            }
        }

        // --- Дозы: ключ = имя.
        val medications = existing.medications.toMutableList()
        var addedMedications = 0
        for (incoming in contents.medications) {
            // The name check runs over the growing list, so duplicate names within the gift
            // collapse to the first.
            if (medications.any { textKey(it.name) == textKey(incoming.name) }) continue
            // Past 50 entries further doses are skipped without any change.
            if (medications.size >= 50) continue
            val added = if (medications.any { it.id == incoming.id }) incoming.copy(id = newId()) else incoming
            medications += added
            changes += ConfigChange.MedicationUpsert(added)
            addedMedications++
        }

        // --- Напоминания: ключ = имя + расписание.
        val reminders = existing.reminders.toMutableList()
        var addedReminders = 0
        for (incoming in contents.reminders) {
            val dup = reminders.any {
                textKey(it.title) == textKey(incoming.title) && it.schedule == incoming.schedule
            }
            if (dup || reminders.size >= 100) continue
            val added = if (reminders.any { it.id == incoming.id }) incoming.copy(id = newId()) else incoming
            reminders += added
            changes += ConfigChange.ReminderUpsert(added)
            addedReminders++
        }

        return Result(contacts, medications, reminders, changes, addedContacts, addedMedications, addedReminders)
    }

    /** Только цифры, последние 10 — разные записи одного номера сводятся к одному ключу. */
    internal fun phoneKey(phone: String): String {
        val digits = PersianDigits.toLatin(phone).filter { it in '0'..'9' }
        // Keeps only the last 10 digits, so "+98 912 345 6789" (12 digits) and "0912 345 6789" (11
        // digits) both become "9123456789".
        return if (digits.length > NATIONAL_DIGITS) digits.takeLast(NATIONAL_DIGITS) else digits
    }

    /** Имя сравнивается после нормализации, обрезки пробелов и без учёта регистра. */
    internal fun textKey(text: String): String = PersianText.normalize(text).trim().lowercase()
}
