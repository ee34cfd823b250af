package app.aldebex.senior.data

import app.aldebex.engine.blueprint.AbilityProfile

/** Device-local settings. */
data class DeviceSettings(
    val onboardingDone: Boolean = false,
    val abilityProfile: AbilityProfile? = null,
    val installId: String? = null,
    val seniorId: String? = null,
    val displayName: String = "",
    val circleEnabled: Boolean = false,
    // Overrides the default backend base URL.
    val debugBaseUrl: String? = null,
    val lastActiveAt: Long = 0,
    val exactAlarmsDegraded: Boolean = false,
    // Day of the last answered daily mood prompt.
    val lastMoodDay: String? = null,
    // Day on which the mood prompt was snoozed.
    val moodSnoozedDay: String? = null,
    // When the battery optimization nudge was dismissed.
    val batteryNudgeDismissedAt: Long = 0,
    val permissionsReviewed: Boolean = false,
    // Marker of the abilityProfile last synced to the server.
    val profileSynced: String? = null,
    val serverHelp: Boolean = true,
    // VOICE_AUTO or VOICE_PHONE.
    val voiceSource: String = VOICE_AUTO,
    // Big red SOS call button; off by default.
    val sosButton: Boolean = false,
) {
    /**
     * String values for voiceSource, kept as constants so callers match the stored text exactly.
     */
    companion object {
        /**
         * The default voiceSource, so settings created without a choice use this mode.
         */
        const val VOICE_AUTO = "auto"
        /**
         * The other voiceSource value; the field itself is a plain String.
         */
        const val VOICE_PHONE = "phone"
    }
}
