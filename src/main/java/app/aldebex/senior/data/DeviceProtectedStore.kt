/*
 * Keeps reminder alarms, a blueprint, queued answers, safe contacts, SOS state and recent crash
 * times in one device-protected SharedPreferences file, mostly as JSON strings. Each list is read
 * whole, changed in memory and written back whole. The alarm and pending-answer methods are
 * @Synchronized on this instance, so overlapping calls on it don't lose each other's updates. A
 * stored value that fails to decode reads as empty or null instead of throwing. Some writes block
 * on commit while others are applied in the background.
 */
package app.aldebex.senior.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.aldebex.model.Blueprint
import app.aldebex.model.aldebexJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Small JSON-backed store kept in device-protected storage, so its
 * contents can be read before the user first unlocks the device.
 */
class DeviceProtectedStore(context: Context) {
    /**
     * The file name is fixed, so every instance reads and writes the same data.
     */
    private val prefs: SharedPreferences = context.applicationContext.createDeviceProtectedStorageContext()
        .getSharedPreferences("aldebex_device", Context.MODE_PRIVATE)
    private val json = aldebexJson

    // ---- armed alarms ----------------------------------------------------

    @Synchronized
    fun armedAlarms(): List<ArmedAlarm> =
        prefs.getString(K_ALARMS, null)?.let { s -> runCatching { json.decodeFromString<List<ArmedAlarm>>(s) }.getOrNull() }
            ?: emptyList()

    /**
     * Drops any entry with the same itemId and slot before appending, so each pair appears at most
     * once and a replaced entry moves to the end: [(a,0),(a,1)] plus (a,0) becomes [(a,1),(a,0)].
     */
    @Synchronized
    fun putArmed(alarm: ArmedAlarm) =
        saveAlarms(armedAlarms().filterNot { it.itemId == alarm.itemId && it.slot == alarm.slot } + alarm)

    @Synchronized
    fun removeArmed(itemId: String, slot: Int) =
        saveAlarms(armedAlarms().filterNot { it.itemId == itemId && it.slot == slot })

    /** All of one reminder's alarms at once, every slot. */
    @Synchronized
    fun removeArmedForItem(itemId: String) =
        saveAlarms(armedAlarms().filterNot { it.itemId == itemId })

    /**
     * Not synchronized itself; it relies on its callers holding the lock. The default edit applies
     * the write asynchronously.
     */
    private fun saveAlarms(list: List<ArmedAlarm>) =
        prefs.edit { putString(K_ALARMS, json.encodeToString(list)) }

    // ---- blueprint -------------------------------------------------------

    /** The last stored [Blueprint], or null if none is stored or it can't be decoded. */
    fun blueprint(): Blueprint? = prefs.getString(K_BLUEPRINT, null)?.let { s -> runCatching { json.decodeFromString<Blueprint>(s) }.getOrNull() }

    fun putBlueprint(blueprint: Blueprint) = prefs.edit { putString(K_BLUEPRINT, json.encodeToString(blueprint)) }

    // ---- pending answers -------------------------------------------------

    /** Blocks briefly on a [SharedPreferences] disk write (`commit`). */
    @Synchronized
    fun addPendingAnswer(answer: PendingAnswer) {
        // No duplicate check, so adding the same answer twice keeps both. If the stored list can't
        // be decoded it reads as empty, and this write replaces it.
        val next = pendingAnswers() + answer
        // commit makes the answer reach disk before the method returns.
        prefs.edit(commit = true) { putString(K_ANSWERS, json.encodeToString(next)) }
    }

    @Synchronized
    fun pendingAnswers(): List<PendingAnswer> =
        prefs.getString(K_ANSWERS, null)?.let { s -> runCatching { json.decodeFromString<List<PendingAnswer>>(s) }.getOrNull() } ?: emptyList()

    @Synchronized
    fun clearPendingAnswers() = prefs.edit { remove(K_ANSWERS) }

    // ---- safe contacts ---------------------------------------------------

    fun safeContacts(): List<SafeContact> =
        prefs.getString(K_SAFE, null)?.let { s -> runCatching { json.decodeFromString<List<SafeContact>>(s) }.getOrNull() } ?: emptyList()

    fun putSafeContacts(list: List<SafeContact>) =
        prefs.edit { putString(K_SAFE, json.encodeToString(list)) }

    // ---- SOS state -------------------------------------------------------

    fun activeSos(): ActiveSos? = prefs.getString(K_SOS, null)?.let { s -> runCatching { json.decodeFromString<ActiveSos>(s) }.getOrNull() }

    /**
     * Passing null removes the key, so activeSos then returns null.
     */
    fun putActiveSos(sos: ActiveSos?) = prefs.edit(commit = true) {
        if (sos == null) remove(K_SOS) else putString(K_SOS, json.encodeToString(sos))
    }

    fun pendingSos(): PendingSos? = prefs.getString(K_SOS_PENDING, null)?.let { s -> runCatching { json.decodeFromString<PendingSos>(s) }.getOrNull() }

    /**
     * Same pattern as putActiveSos, on its own key.
     */
    fun putPendingSos(sos: PendingSos?) = prefs.edit(commit = true) {
        if (sos == null) remove(K_SOS_PENDING) else putString(K_SOS_PENDING, json.encodeToString(sos))
    }

    /** Whether the SOS SMS should include the location; defaults to on. */
    fun sosSmsLocation(): Boolean = prefs.getBoolean(K_SOS_SMS_LOCATION, true)

    fun putSosSmsLocation(include: Boolean) = prefs.edit(commit = true) { putBoolean(K_SOS_SMS_LOCATION, include) }

    // ---- crash times -----------------------------------------------------

    /** Up to the last 5 crash timestamps. */
    fun crashTimes(): List<Long> = prefs.getString(K_CRASH, null)?.split(',')?.mapNotNull { it.toLongOrNull() } ?: emptyList()

    /**
     * Non-numeric pieces in the stored string are skipped by crashTimes, so they vanish on the
     * next write.
     */
    fun recordCrash(at: Long) {
        // takeLast keeps the newest five: stored 1,2,3,4,5 plus 6 gives 2,3,4,5,6.
        val times = (crashTimes() + at).takeLast(5)
        prefs.edit(commit = true) { putString(K_CRASH, times.joinToString(",")) }
    }

    fun clearCrashes() = prefs.edit { remove(K_CRASH) }

    /**
     * Changing any of these strings leaves the old data unread under the previous key.
     */
    private companion object {
        const val K_ALARMS = "armed_alarms"
        const val K_BLUEPRINT = "blueprint"
        const val K_ANSWERS = "pending_answers"
        const val K_SAFE = "safe_contacts"
        const val K_SOS = "active_sos"
        const val K_SOS_PENDING = "pending_sos"
        const val K_SOS_SMS_LOCATION = "sos_sms_location"
        const val K_CRASH = "crash_times"
    }
}
