package app.aldebex.model

import kotlinx.serialization.Serializable

/** One position reading; [accuracyM] is null when the source gave none. */
@Serializable
data class LocationFix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float? = null,
    val at: Long,
)

/** Why fixes are uploaded: a family member's location command, or live sharing. */
@Serializable
enum class LocationReason { COMMAND, LIVE }

@Serializable
data class LocationUpload(
    val points: List<LocationFix>,
    val reason: LocationReason,
    val commandId: String? = null,
)

/** The senior's last known position as a family member may see it. */
@Serializable
data class LocationSummary(
    val mode: LocationMode,
    val last: LocationFix? = null,
)

@Serializable
data class LocationHistory(val points: List<LocationFix>)

/** A circle around a place; crossing it is reported as a [ZoneTransition]. */
@Serializable
data class SafeZone(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Double,
)

/** A family member creates or edits a safe zone. */
@Serializable
data class SafeZoneUpsert(
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Double,
)

@Serializable
enum class ZoneTransition { ENTER, EXIT }

@Serializable
data class ZoneTransitionReport(
    val zoneId: String,
    val transition: ZoneTransition,
    val at: Long,
    val fix: LocationFix,
)

/** What a family member did to a safe zone, as the activity feed tells it. */
@Serializable
enum class ZoneChange { CREATED, UPDATED, DELETED }
