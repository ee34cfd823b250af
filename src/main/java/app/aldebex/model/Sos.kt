package app.aldebex.model

import kotlinx.serialization.Serializable

/** How the senior raised an SOS. */
@Serializable
enum class SosTrigger { BUTTON, VOICE }

@Serializable
enum class SosStatus { ACTIVE, RESOLVED }

/** How an SOS ended. */
@Serializable
enum class SosOutcome { OK }

/** A family member's acknowledgement of an SOS, with an optional message for the senior. */
@Serializable
data class SosAck(
    val memberId: String,
    val memberName: String,
    val at: Long,
    val message: String? = null,
)

/** An SOS as the server holds it; [clientId] is the id the phone raised it under. */
@Serializable
data class SosEvent(
    val id: String,
    val clientId: String,
    val status: SosStatus,
    val trigger: SosTrigger,
    val raisedAt: Long,
    val fix: LocationFix? = null,
    val acks: List<SosAck> = emptyList(),
    val resolvedBy: Actor? = null,
    val resolvedAt: Long? = null,
    val outcome: SosOutcome? = null,
)

/** Raises an SOS; [fix] rides along only when some member may see the location. */
@Serializable
data class RaiseSosRequest(
    val clientId: String,
    val raisedAt: Long,
    val trigger: SosTrigger,
    val fix: LocationFix? = null,
)

@Serializable
data class ResolveSosRequest(val outcome: SosOutcome)

/** A family member acknowledges an SOS. */
@Serializable
data class AckSosRequest(val message: String? = null)
