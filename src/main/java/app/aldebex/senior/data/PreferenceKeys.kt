package app.aldebex.senior.data

import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.longKey
import androidx.datastore.preferences.core.stringKey

/**
 * Typed preference keys, one per [DeviceSettings] field.
 */
internal object PreferenceKeys {
    /**
     * These names are the keys stored on disk. Renaming one orphans the saved value, and the field
     * reads its default instead.
     */
    val onboarding = booleanKey("onboarding_done")
    val profile = stringKey("ability_profile")
    val installId = stringKey("install_id")
    val seniorId = stringKey("senior_id")
    val displayName = stringKey("display_name")
    val circle = booleanKey("circle_enabled")
    val baseUrl = stringKey("debug_base_url")
    val lastActive = longKey("last_active")
    val exactDegraded = booleanKey("exact_degraded")
    val lastMood = stringKey("last_mood_day")
    val moodSnoozed = stringKey("mood_snoozed_day")

    /** Battery nudge dismissal time (`0` when never dismissed). */
    val batteryNudge = longKey("battery_nudge_dismissed")
    val permissionsReviewed = booleanKey("permissions_reviewed")
    val profileSynced = stringKey("profile_synced")
    /**
     * Absent reads as true, unlike the other flags.
     */
    val serverHelp = booleanKey("server_help")

    /** Voice-reply engine choice, `"auto"` by default. */
    val voiceSource = stringKey("voice_source")

    /** SOS button on the main screen, off by default. */
    val sosButton = booleanKey("sos_button")
}
