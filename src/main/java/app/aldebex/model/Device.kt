package app.aldebex.model

import kotlinx.serialization.Serializable

/** The device's network as reported in the heartbeat. */
@Serializable
enum class NetworkType { NONE, WIFI, CELLULAR, OTHER }

/** The setup items the app checks on the device, one per permissions row. */
@Serializable
enum class SetupCheck {
    HOME_ROLE,
    NOTIFICATIONS,
    EXACT_ALARMS,
    FULL_SCREEN_INTENT,
    BATTERY,
    MIC,
    CAMERA,
    LOCATION,
    CALL,
    SMS,
}

/** The state of one [SetupCheck]: fine, missing, or working in a reduced way. */
@Serializable
enum class CheckState { OK, MISSING, DEGRADED }

/** The speech engine the device listens with. */
@Serializable
enum class SpeechEngine { SYSTEM }

/** The senior's answer to the home mood question. */
@Serializable
enum class Mood { GOOD, OKAY, BAD }
