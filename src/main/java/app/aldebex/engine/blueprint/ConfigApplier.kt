package app.aldebex.engine.blueprint

import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.SeniorConfig

/** Why a set of changes was refused. */
enum class ViolationCode {
    /** The changes would leave no emergency contact where there was one. */
    LAST_EMERGENCY_CONTACT,

    /** A removal names a contact, medication or reminder that isn't there. */
    NOT_FOUND,

    /** A contact or medication without a name, or a reminder without a title. */
    BLANK_NAME,
}

/** One broken rule, with the [id] of the item it concerns when there is one. */
data class Violation(val code: ViolationCode, val id: String? = null)

/** The outcome of [ConfigApplier.apply]. */
sealed class ConfigApplyResult {
    /** The new [config]; [blueprintChanged] says whether it carries a new blueprint version. */
    data class Applied(val config: SeniorConfig, val blueprintChanged: Boolean) : ConfigApplyResult()

    /** Nothing was applied, because of [violations]. */
    data class Rejected(val violations: List<Violation>) : ConfigApplyResult()
}

/**
 * Applies [ConfigChange]s to a [SeniorConfig], all or none. An upsert replaces the item with the
 * same id or adds it at the end; a removal drops it; a blueprint patch sets its fields and the
 * result passes the [BlueprintEngine.enforceSafetyFloor]. Every applied set makes a new config
 * version; the blueprint gets a new version, stamped with the author and time, only when it
 * differs from before.
 */
object ConfigApplier {

    fun apply(config: SeniorConfig, changes: List<ConfigChange>, author: BlueprintAuthor, now: Long): ConfigApplyResult {
        val violations = mutableListOf<Violation>()
        var next = config
        for (change in changes) {
            next = when (change) {
                is ConfigChange.ContactUpsert -> {
                    if (change.contact.name.isBlank()) violations += Violation(ViolationCode.BLANK_NAME, change.contact.id)
                    next.copy(contacts = upsert(next.contacts, change.contact) { it.id })
                }
                is ConfigChange.ContactRemove -> {
                    if (next.contacts.none { it.id == change.id }) violations += Violation(ViolationCode.NOT_FOUND, change.id)
                    next.copy(contacts = next.contacts.filter { it.id != change.id })
                }
                is ConfigChange.MedicationUpsert -> {
                    if (change.plan.name.isBlank()) violations += Violation(ViolationCode.BLANK_NAME, change.plan.id)
                    next.copy(medications = upsert(next.medications, change.plan) { it.id })
                }
                is ConfigChange.MedicationRemove -> {
                    if (next.medications.none { it.id == change.id }) violations += Violation(ViolationCode.NOT_FOUND, change.id)
                    next.copy(medications = next.medications.filter { it.id != change.id })
                }
                is ConfigChange.ReminderUpsert -> {
                    if (change.reminder.title.isBlank()) violations += Violation(ViolationCode.BLANK_NAME, change.reminder.id)
                    next.copy(reminders = upsert(next.reminders, change.reminder) { it.id })
                }
                is ConfigChange.ReminderRemove -> {
                    if (next.reminders.none { it.id == change.id }) violations += Violation(ViolationCode.NOT_FOUND, change.id)
                    next.copy(reminders = next.reminders.filter { it.id != change.id })
                }
                is ConfigChange.BlueprintPatchChange ->
                    next.copy(blueprint = change.ops.fold(next.blueprint, ::patch))
            }
        }
        // Judged on the whole set, so a set that moves the emergency flag from one contact to
        // another passes.
        if (config.contacts.any { it.isEmergency } && next.contacts.none { it.isEmergency }) {
            violations += Violation(ViolationCode.LAST_EMERGENCY_CONTACT)
        }
        if (violations.isNotEmpty()) return ConfigApplyResult.Rejected(violations)

        // Only a patched blueprint passes the floor, and it counts as changed only when the floored
        // result differs, so a patch the floor undoes makes no new version.
        val floored = if (next.blueprint == config.blueprint) {
            config.blueprint
        } else {
            BlueprintEngine.enforceSafetyFloor(next.blueprint)
        }
        val blueprintChanged = floored != config.blueprint
        val blueprint = if (blueprintChanged) {
            floored.copy(version = config.blueprint.version + 1, createdAt = now, author = author)
        } else {
            config.blueprint
        }
        return ConfigApplyResult.Applied(
            next.copy(version = config.version + 1, blueprint = blueprint, updatedAt = now),
            blueprintChanged,
        )
    }

    private fun patch(blueprint: Blueprint, op: BlueprintOp): Blueprint = when (op) {
        is BlueprintOp.SetTypeScale -> blueprint.copy(type = blueprint.type.copy(scale = op.scale))
        is BlueprintOp.SetTheme -> blueprint.copy(theme = op.theme)
        is BlueprintOp.SetLayout -> blueprint.copy(layout = op.layout)
        is BlueprintOp.SetVoiceRate -> blueprint.copy(voice = blueprint.voice.copy(rate = op.rate))
        is BlueprintOp.SetVoiceFirst -> blueprint.copy(voice = blueprint.voice.copy(voiceFirst = op.enabled))
        is BlueprintOp.SetAutoRead -> blueprint.copy(voice = blueprint.voice.copy(autoRead = op.enabled))
        is BlueprintOp.SetVolumeBoost -> blueprint.copy(voice = blueprint.voice.copy(volumeBoost = op.enabled))
        // The persona wave is seeded from the name, so a new name brings its own wave.
        is BlueprintOp.SetAddress -> blueprint.copy(
            addressAs = op.addressAs,
            addressForm = op.addressForm,
            waveSeed = PersonaWave.seedFor(op.addressAs),
        )
    }

    private fun <T> upsert(items: List<T>, item: T, id: (T) -> String): List<T> {
        val at = items.indexOfFirst { id(it) == id(item) }
        return if (at < 0) items + item else items.toMutableList().also { it[at] = item }
    }
}
