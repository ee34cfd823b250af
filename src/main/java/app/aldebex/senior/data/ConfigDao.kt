package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ConfigDao {

    // ---- contacts ----------------------------------------------------------

    @Query("SELECT * FROM contacts ORDER BY sortOrder, id")
    fun contacts(): Flow<List<ContactRow>>

    @Query("SELECT * FROM contacts ORDER BY sortOrder, id")
    suspend fun contactsNow(): List<ContactRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putContacts(rows: List<ContactRow>)

    @Query("DELETE FROM contacts")
    suspend fun clearContacts()

    // Sets the locally cached photo path of a single contact.
    @Query("UPDATE contacts SET photoPath = :path WHERE id = :id")
    suspend fun setContactPhoto(id: String, path: String?)

    // ---- reminders ---------------------------------------------------------

    @Query("SELECT * FROM reminders")
    fun reminders(): Flow<List<ReminderRow>>

    @Query("SELECT * FROM reminders")
    suspend fun remindersNow(): List<ReminderRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putReminders(rows: List<ReminderRow>)

    @Query("DELETE FROM reminders")
    suspend fun clearReminders()

    // ---- medications -------------------------------------------------------

    @Query("SELECT * FROM medications")
    fun medications(): Flow<List<MedicationRow>>

    @Query("SELECT * FROM medications")
    suspend fun medicationsNow(): List<MedicationRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMedications(rows: List<MedicationRow>)

    @Query("DELETE FROM medications")
    suspend fun clearMedications()

    // Sets the locally cached photo path of a single medication.
    @Query("UPDATE medications SET photoPath = :path WHERE id = :id")
    suspend fun setMedicationPhoto(id: String, path: String?)

    // ---- meta --------------------------------------------------------------

    @Query("SELECT * FROM config_meta WHERE id = 0")
    fun meta(): Flow<ConfigMetaRow?>

    @Query("SELECT * FROM config_meta WHERE id = 0")
    suspend fun metaNow(): ConfigMetaRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMeta(meta: ConfigMetaRow)

    /**
     * Touches only row 0 and changes nothing if putMeta has never written it.
     */
    @Query("UPDATE config_meta SET serverVersion = :serverVersion WHERE id = 0")
    suspend fun setServerVersion(serverVersion: Int)

    // ---- blueprints --------------------------------------------------------

    /** The newest stored version is the current blueprint. */
    @Query("SELECT * FROM blueprints ORDER BY version DESC LIMIT 1")
    fun currentBlueprint(): Flow<BlueprintRow?>

    @Query("SELECT * FROM blueprints ORDER BY version DESC LIMIT 1")
    suspend fun currentBlueprintNow(): BlueprintRow?

    @Query("SELECT * FROM blueprints ORDER BY version DESC")
    fun blueprintHistory(): Flow<List<BlueprintRow>>

    /** Oldest version first. */
    @Query("SELECT * FROM blueprints ORDER BY version")
    suspend fun blueprintsNow(): List<BlueprintRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putBlueprint(row: BlueprintRow)

    /**
     * Versions below [minVersion] are deleted; with minVersion 5, versions 1 to 4 go and 5 stays.
     */
    @Query("DELETE FROM blueprints WHERE version < :minVersion")
    suspend fun pruneBlueprints(minVersion: Int)

    /**
     * Sets both the local config version and the server version of row 0 to [version], for a push
     * the server stored under another number. Changes nothing while row 0 does not exist.
     */
    @Query("UPDATE config_meta SET version = :version, serverVersion = :version WHERE id = 0")
    suspend fun renumber(version: Int)

    /**
     * Runs as one transaction, so Flow observers see either the old config or the new one, never
     * emptied tables.
     */
    @Transaction
    suspend fun replaceAll(
        contacts: List<ContactRow>,
        reminders: List<ReminderRow>,
        medications: List<MedicationRow>,
        meta: ConfigMetaRow,
        blueprint: BlueprintRow?,
    ) {
        // Each table is cleared before insert because REPLACE alone would keep rows missing from
        // the new lists.
        clearContacts()
        putContacts(contacts)
        clearReminders()
        putReminders(reminders)
        clearMedications()
        putMedications(medications)
        putMeta(meta)
        // A null blueprint leaves every stored blueprint row as it was.
        if (blueprint != null) putBlueprint(blueprint)
    }
}
