package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The senior's whole configuration at one [version]: contacts, medications, reminders, prefs and
 * the current [Blueprint]. [updatedAt] is epoch ms.
 */
@Serializable
data class SeniorConfig(
    val version: Int = 0,
    val contacts: List<Contact> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val medications: List<MedicationPlan> = emptyList(),
    val prefs: Prefs = Prefs(),
    val blueprint: Blueprint = Blueprint(),
    val updatedAt: Long = 0L,
)

/**
 * What the senior chose, as opposed to what the engine composed. A null field leaves the choice
 * to the engine.
 */
@Serializable
data class Prefs(
    val addressAs: String = "",
    val addressForm: AddressForm = AddressForm.SHOMA,
    val textScale: Float? = null,
    val theme: ThemeMode? = null,
    val layout: Layout? = null,
    val voiceRate: Float? = null,
    val voiceFirst: Boolean? = null,
    val autoRead: Boolean? = null,
    val modules: Set<ModuleId>? = null,
    val quietHours: QuietHours? = null,
    /** Set when a setup pack did the onboarding. */
    val setupPackOnboardingCompleted: Boolean = false,
)

/**
 * A person the senior can call. [phones] are stored with Latin digits, the first one is the one
 * dialled; [aliases] are other names the senior may say. [order] sorts the list.
 * [linkedMemberId] ties the contact to a family member of the circle.
 */
@Serializable
data class Contact(
    val id: String,
    val name: String,
    val relation: String? = null,
    val phones: List<String> = emptyList(),
    val aliases: List<String> = emptyList(),
    val isEmergency: Boolean = false,
    val order: Int = 0,
    val linkedMemberId: String? = null,
)

/**
 * A medication taken on [schedule]. [color] is the pill colour as "#RRGGBB"; [important] ones are
 * followed up more firmly.
 */
@Serializable
data class MedicationPlan(
    val id: String,
    val name: String,
    val dose: String? = null,
    val instructions: String? = null,
    val schedule: Schedule = Schedule(),
    val color: String? = null,
    val enabled: Boolean = true,
    val important: Boolean = false,
)

@Serializable
data class Reminder(
    val id: String,
    val title: String,
    val schedule: Schedule,
    val kind: ReminderKind = ReminderKind.GENERAL,
    val enabled: Boolean = true,
    val note: String? = null,
)

@Serializable
enum class ReminderKind { GENERAL, APPOINTMENT }

/**
 * One logged answer for the medication occurrence ([planId], [dueAt]). Times are epoch ms.
 */
@Serializable
data class DoseLog(
    val id: String,
    val planId: String,
    val planName: String,
    val dueAt: Long,
    val state: DoseState,
    val loggedAt: Long,
    val source: DoseSource,
)

/** The body of a dose-log upload. */
@Serializable
data class DoseLogUpload(val doseLogs: List<DoseLog>)

@Serializable
enum class DoseState { TAKEN, LATER, UNSURE, UNLOGGED }

/** Who logged a dose: the senior, or the app when an alert went unanswered. */
@Serializable
enum class DoseSource { SENIOR, AUTO }

/**
 * One change of the configuration, applied by the engine's ConfigApplier. [scope] is the grant a
 * family member needs to make it.
 */
@Serializable
sealed class ConfigChange {
    abstract val scope: Scope

    @Serializable
    @SerialName("contact_upsert")
    data class ContactUpsert(val contact: Contact) : ConfigChange() {
        override val scope: Scope get() = Scope.CONTACTS_EDIT
    }

    @Serializable
    @SerialName("contact_remove")
    data class ContactRemove(val id: String) : ConfigChange() {
        override val scope: Scope get() = Scope.CONTACTS_EDIT
    }

    @Serializable
    @SerialName("medication_upsert")
    data class MedicationUpsert(val plan: MedicationPlan) : ConfigChange() {
        override val scope: Scope get() = Scope.MEDS_EDIT
    }

    @Serializable
    @SerialName("medication_remove")
    data class MedicationRemove(val id: String) : ConfigChange() {
        override val scope: Scope get() = Scope.MEDS_EDIT
    }

    @Serializable
    @SerialName("reminder_upsert")
    data class ReminderUpsert(val reminder: Reminder) : ConfigChange() {
        override val scope: Scope get() = Scope.REMINDERS_EDIT
    }

    @Serializable
    @SerialName("reminder_remove")
    data class ReminderRemove(val id: String) : ConfigChange() {
        override val scope: Scope get() = Scope.REMINDERS_EDIT
    }

    @Serializable
    @SerialName("blueprint_patch")
    data class BlueprintPatchChange(val ops: List<BlueprintOp>) : ConfigChange() {
        override val scope: Scope get() = Scope.BLUEPRINT_PROPOSE
    }
}

/**
 * What a setup pack brings to the device: people, medications and reminders to add, which
 * contact is the emergency one, the ability template to start from, and the name, address form
 * and modules to use.
 */
@Serializable
data class SetupPackContents(
    val contacts: List<Contact> = emptyList(),
    val medications: List<MedicationPlan> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val emergencyContactId: String? = null,
    val template: String? = null,
    val addressAs: String = "",
    val addressForm: AddressForm = AddressForm.SHOMA,
    val modules: Set<ModuleId>? = null,
)

/** The 8-digit setup-pack code, as typed, pasted or scanned. */
object SetupPackCode {
    private const val LENGTH = 8
    private const val GROUP = 4

    /**
     * Only the digits of [raw], Persian or Arabic-Indic ones turned into Latin; spaces, dashes
     * and anything else are dropped.
     */
    fun normalize(raw: String): String = buildString {
        for (ch in raw) {
            val digit = Character.digit(ch, 10)
            if (digit >= 0) append('0' + digit)
        }
    }

    /** True for exactly 8 Latin digits. */
    fun isComplete(code: String): Boolean = code.length == LENGTH && code.all { it in '0'..'9' }

    /** [code] as shown: a separator after the first four characters, e.g. "1234-5678". */
    fun format(code: String): String =
        if (code.length > GROUP) code.take(GROUP) + "-" + code.drop(GROUP) else code
}
