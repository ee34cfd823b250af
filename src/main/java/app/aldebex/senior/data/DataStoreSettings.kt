/*
 * Persists device settings in a Preferences DataStore, mapping each DeviceSettings field to a
 * typed key and back. The private read extension decodes preferences for both the settings flow
 * and the update transaction, so the defaults it fills in (false, 0, empty name, server help on,
 * voice source "auto") are what transforms see. update rewrites every field inside one edit and
 * removes the keys of nullable fields that are null, except the install id, which is only ever
 * set. installId creates a random UUID lazily and stores it only while none is stored. create ties
 * the store to a file and resets it to empty on corruption.
 */
package app.aldebex.senior.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.model.aldebexJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * [SettingsStore] backed by a Preferences DataStore.
 *
 * The ability profile is kept as JSON next to the scalar flags; a corrupted file is replaced with
 * empty preferences.
 */
class DataStoreSettings(
    private val store: DataStore<Preferences>,
) : SettingsStore {

    /**
     * Each emission of the stored preferences is decoded through read, so a profile string that
     * fails to decode comes out as a null profile instead of an error in the flow.
     */
    override val settings: Flow<DeviceSettings> = store.data.map { it.read() }

    override suspend fun current(): DeviceSettings = super.current()

    private fun Preferences.read() = DeviceSettings(
        onboardingDone = this[PreferenceKeys.onboarding] ?: false,
        abilityProfile = this[PreferenceKeys.profile]?.let {
            // The undecodable string stays stored until an update that changes something removes
            // or rewrites it.
            runCatching { aldebexJson.decodeFromString(AbilityProfile.serializer(), it) }.getOrNull()
        },
        installId = this[PreferenceKeys.installId],
        seniorId = this[PreferenceKeys.seniorId],
        displayName = this[PreferenceKeys.displayName] ?: "",
        circleEnabled = this[PreferenceKeys.circle] ?: false,
        debugBaseUrl = this[PreferenceKeys.baseUrl],
        lastActiveAt = this[PreferenceKeys.lastActive] ?: 0L,
        exactAlarmsDegraded = this[PreferenceKeys.exactDegraded] ?: false,
        lastMoodDay = this[PreferenceKeys.lastMood],
        moodSnoozedDay = this[PreferenceKeys.moodSnoozed],
        batteryNudgeDismissedAt = this[PreferenceKeys.batteryNudge] ?: 0L,
        permissionsReviewed = this[PreferenceKeys.permissionsReviewed] ?: false,
        profileSynced = this[PreferenceKeys.profileSynced],
        serverHelp = this[PreferenceKeys.serverHelp] ?: true,
        voiceSource = this[PreferenceKeys.voiceSource] ?: "auto",
        sosButton = this[PreferenceKeys.sosButton] ?: false,
    )

    override suspend fun update(transform: (DeviceSettings) -> DeviceSettings) {
        // Reading, transforming and writing inside one edit block makes the update atomic, since
        // DataStore runs edits one at a time against the latest data.
        store.edit { p ->
            val old = p.read()
            val new = transform(old)
            // Skip the write when the transform changed nothing.
            if (new == old) return@edit
            p[PreferenceKeys.onboarding] = new.onboardingDone
            new.abilityProfile?.let { p[PreferenceKeys.profile] = aldebexJson.encodeToString(AbilityProfile.serializer(), it) }
                ?: p.remove(PreferenceKeys.profile)
            // Unlike the other nullable fields, a null install id leaves the stored key in place,
            // so a transform cannot clear it.
            new.installId?.let { p[PreferenceKeys.installId] = it }
            new.seniorId?.let { p[PreferenceKeys.seniorId] = it }
                ?: p.remove(PreferenceKeys.seniorId)
            p[PreferenceKeys.displayName] = new.displayName
            p[PreferenceKeys.circle] = new.circleEnabled
            new.debugBaseUrl?.let { p[PreferenceKeys.baseUrl] = it }
                ?: p.remove(PreferenceKeys.baseUrl)
            // Defaults from read are written back literally, so after any effective update an
            // unset last-active time is stored as 0 and the presence of a key no longer marks a
            // value as set.
            p[PreferenceKeys.lastActive] = new.lastActiveAt
            p[PreferenceKeys.exactDegraded] = new.exactAlarmsDegraded
            new.lastMoodDay?.let { p[PreferenceKeys.lastMood] = it }
                ?: p.remove(PreferenceKeys.lastMood)
            new.moodSnoozedDay?.let { p[PreferenceKeys.moodSnoozed] = it }
                ?: p.remove(PreferenceKeys.moodSnoozed)
            p[PreferenceKeys.batteryNudge] = new.batteryNudgeDismissedAt
            p[PreferenceKeys.permissionsReviewed] = new.permissionsReviewed
            new.profileSynced?.let { p[PreferenceKeys.profileSynced] = it }
                ?: p.remove(PreferenceKeys.profileSynced)
            p[PreferenceKeys.serverHelp] = new.serverHelp
            p[PreferenceKeys.voiceSource] = new.voiceSource
            p[PreferenceKeys.sosButton] = new.sosButton
        }
    }

    /**
     * Returns the stored install id, generating one if absent. The fresh id is only written when no
     * id is stored yet, and the store is read again so concurrent callers settle on one value.
     */
    override suspend fun installId(): String =
        current().installId
            ?: UUID.randomUUID().toString().also { fresh ->
                store.edit { p -> if (p[PreferenceKeys.installId] == null) p[PreferenceKeys.installId] = fresh }
            }.let { settings.first().installId ?: it }

    companion object {
        const val FILE = "senior_settings"

        /**
         * The application context keeps the store from holding an activity, and an unreadable file
         * is replaced by empty preferences, so every field goes back to read's defaults.
         */
        fun create(context: Context): DataStoreSettings =
            DataStoreSettings(PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                produceFile = { context.applicationContext.preferencesDataStoreFile(FILE) },
            ))
    }
}
