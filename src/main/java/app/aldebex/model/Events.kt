package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ActorKind { FAMILY, SENIOR }

/** Who did something; [id] and [name] are a family member's. */
@Serializable
data class Actor(
    val kind: ActorKind,
    val id: String? = null,
    val name: String? = null,
)

/** The feed an event belongs to. */
@Serializable
enum class EventCategory { FAMILY, SENIOR, SOS }

/** One entry of the senior's activity feed, as seen by [viewerId]. */
@Serializable
data class Event(
    val id: String,
    val viewerId: String,
    val at: Long,
    val actor: Actor,
    val payload: EventPayload,
    val category: EventCategory = EventCategory.FAMILY,
)

/** What an [Event] tells; the member fields name the family member involved. */
@Serializable
sealed class EventPayload {
    @Serializable
    @SerialName("command.issued")
    data class CommandIssued(
        val commandId: String,
        val commandType: CommandType,
        val memberId: String,
        val memberName: String,
    ) : EventPayload()

    /** [found] says, for a ring, whether the senior stopped it. */
    @Serializable
    @SerialName("command.finished")
    data class CommandFinished(
        val commandId: String,
        val commandType: CommandType,
        val state: CommandState,
        val memberId: String,
        val memberName: String,
        val found: Boolean? = null,
    ) : EventPayload()

    @Serializable
    @SerialName("proposal.created")
    data class ProposalCreated(
        val proposalId: String,
        val memberName: String,
        val changeCount: Int,
        val requiresApproval: Boolean,
        val memberId: String,
    ) : EventPayload()

    @Serializable
    @SerialName("proposal.decided")
    data class ProposalDecided(
        val proposalId: String,
        val status: ProposalStatus,
        val memberName: String,
        val memberId: String,
    ) : EventPayload()

    @Serializable
    @SerialName("link.changed")
    data class LinkChanged(
        val linkId: String,
        val memberId: String,
        val memberName: String,
        val status: LinkStatus,
        val change: LinkChange,
    ) : EventPayload()

    @Serializable
    @SerialName("sos.acked")
    data class SosAcked(
        val sosId: String,
        val memberId: String,
        val memberName: String,
        val message: String? = null,
    ) : EventPayload()

    @Serializable
    @SerialName("sos.resolved")
    data class SosResolved(
        val sosId: String,
        val resolvedByName: String? = null,
    ) : EventPayload()

    @Serializable
    @SerialName("zone.changed")
    data class ZoneChanged(
        val zoneId: String,
        val zoneName: String,
        val change: ZoneChange,
        val memberId: String,
        val memberName: String,
    ) : EventPayload()

    @Serializable
    @SerialName("message.sent")
    data class MessageSent(val fromName: String) : EventPayload()

    /** A finished talk session; [connected] is false for a missed one. */
    @Serializable
    @SerialName("talk.session")
    data class TalkSessionLogged(
        val sessionId: String,
        val memberId: String,
        val memberName: String,
        val mode: TalkMode,
        val connected: Boolean,
        val durationMs: Long,
    ) : EventPayload()

    /** A member asked for talk scopes, or the senior granted or declined them; [scopes] are [Scope] ids. */
    @Serializable
    @SerialName("talk.access")
    data class TalkAccessChanged(
        val memberId: String,
        val memberName: String,
        val change: TalkAccessChange,
        val scopes: List<String>,
    ) : EventPayload()

    @Serializable
    @SerialName("config.changed")
    data object ConfigChanged : EventPayload()
}
