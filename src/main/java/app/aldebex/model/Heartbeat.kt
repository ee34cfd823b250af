package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * The phone's periodic report about itself: battery, when the app was last opened, network,
 * setup health, whether live location runs, how much waits in the outbox and its time zone.
 */
@Serializable
data class Heartbeat(
    val at: Long,
    val batteryPercent: Int,
    val charging: Boolean,
    val openedAt: Long,
    val appVersion: String,
    val osVersion: String,
    val network: NetworkType,
    val setupHealth: Map<SetupCheck, CheckState>,
    val locationEnabled: Boolean,
    val pendingQueue: Int,
    val timezone: String,
)

/** The senior's answer to the daily "how are you". */
@Serializable
data class MoodCheckIn(
    val id: String,
    val mood: Mood,
    val at: Long,
)

/** What a family member sees of the phone at a glance. */
@Serializable
data class StatusSummary(
    val lastSeenAt: Long? = null,
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val activeSos: SosEvent? = null,
)

/** The phone's last [Heartbeat], null before the first one. */
@Serializable
data class DeviceHealth(val lastHeartbeat: Heartbeat? = null)

/** The backend's liveness answer at `/health`. */
@Serializable
data class HealthStatus(val status: String)

/** App-wide settings served at `/v1/config`. */
@Serializable
data class AppConfig(
    val minAppVersion: String? = null,
    val features: List<String> = emptyList(),
)
