package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Push-to-talk (one speaks at a time, by the floor) or an open call. */
@Serializable
enum class TalkMode { PTT, CALL }

@Serializable
enum class TalkState { OFFERED, LIVE, ENDED }

/** The two ends of a talk session. */
@Serializable
enum class TalkParty { MEMBER, SENIOR }

@Serializable
enum class TalkEndReason { HANGUP, DECLINED, SOS, CONNECTION_LOST }

/** Whether a member asked for talk scopes or the senior answered the ask. */
@Serializable
enum class TalkAccessChange { ASKED, GRANTED, DECLINED }

/**
 * A talk session between a family member and the senior. [floor] is who may speak in a live
 * PTT session; [autoConnect], [quietHours] and [duringSos] are what the server knew when it
 * offered the session.
 */
@Serializable
data class TalkSession(
    val id: String,
    val memberId: String,
    val memberName: String,
    val relationLabel: String? = null,
    val mode: TalkMode,
    val state: TalkState,
    val floor: TalkParty? = null,
    val liveAt: Long? = null,
    val autoConnect: Boolean = false,
    val quietHours: Boolean = false,
    val duringSos: Boolean = false,
    val endReason: TalkEndReason? = null,
    val endedBy: TalkParty? = null,
)

/** An offered session with the [token] for its voice channel at [voicePath]; a blank path means the default. */
@Serializable
data class TalkTicket(
    val session: TalkSession,
    val token: String,
    val voicePath: String = "",
)

/** A control signal on the voice channel. */
@Serializable
sealed class TalkSignal {
    @Serializable @SerialName("busy") data object Busy : TalkSignal()
    @Serializable @SerialName("ringing") data object Ringing : TalkSignal()
    @Serializable @SerialName("announcing") data object Announcing : TalkSignal()
    @Serializable @SerialName("accept") data object Accept : TalkSignal()
    @Serializable @SerialName("decline") data object Decline : TalkSignal()
    @Serializable @SerialName("floor_take") data object FloorTake : TalkSignal()
    @Serializable @SerialName("floor_release") data object FloorRelease : TalkSignal()
    @Serializable @SerialName("end") data object End : TalkSignal()
    @Serializable @SerialName("sos") data object Sos : TalkSignal()
}

/** Which talk scopes a member holds on a senior and which are asked and not yet answered. */
@Serializable
data class TalkAvailability(
    val granted: List<Scope>,
    val asked: List<Scope> = emptyList(),
)

/** A family member starts a session. */
@Serializable
data class StartTalkRequest(val mode: TalkMode)

/** A family member asks for talk [scopes]. */
@Serializable
data class TalkAskRequest(val scopes: List<Scope>)

/** The senior ends a session; [decline] refuses one not yet live. */
@Serializable
data class TalkEndRequest(val decline: Boolean)

/** The senior answers a talk ask by granting exactly [grant]. */
@Serializable
data class TalkAskAnswer(val grant: List<Scope>)
