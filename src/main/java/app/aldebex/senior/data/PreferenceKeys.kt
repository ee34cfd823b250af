package app.aldebex.senior.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Typed preference keys, one per [DeviceSettings] field.
 */
internal object PreferenceKeys {
    /**
     * These names are the keys stored on disk. Renaming one orphans the saved value, and the field
     * reads its default instead.
     */
    val onboarding = booleanPreferencesKey("onboarding_done")
    val profile = stringPreferencesKey("ability_profile")
    val installId = stringPreferencesKey("install_id")
    val seniorId = stringPreferencesKey("senior_id")
    val displayName = stringPreferencesKey("display_name")
    val circle = booleanPreferencesKey("circle_enabled")
    val baseUrl = stringPreferencesKey("debug_base_url")
    val lastActive = longPreferencesKey("last_active")
    val exactDegraded = booleanPreferencesKey("exact_degraded")
    val lastMood = stringPreferencesKey("last_mood_day")
    val moodSnoozed = stringPreferencesKey("mood_snoozed_day")

    /** Battery nudge dismissal time (`0` when never dismissed). */
    val batteryNudge = longPreferencesKey("battery_nudge_dismissed")
    val permissionsReviewed = booleanPreferencesKey("permissions_reviewed")
    val profileSynced = stringPreferencesKey("profile_synced")
    /**
     * Absent reads as true, unlike the other flags.
     */
    val serverHelp = booleanPreferencesKey("server_help")

    /** Voice-reply engine choice, `"auto"` by default. */
    val voiceSource = stringPreferencesKey("voice_source")

    /** SOS button on the main screen, off by default. */
    val sosButton = booleanPreferencesKey("sos_button")
}
