/*
 * Describes the frames the server pushes over the senior's realtime connection. Each envelope has
 * a timestamp and exactly one payload, and the `type` field picks the payload's subclass through
 * the SerialName values below. Every subclass holds a single field. A frame whose type matches
 * none of these names fails to decode, so renaming a SerialName breaks decoding of that frame.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One frame of the senior's realtime connection ([ApiPaths.Device.REALTIME]). */
@Serializable
data class RealtimeEnvelope(
    val at: Long,
    val payload: RealtimePayload,
)

/** A change the server pushes to the senior. */
@Serializable
sealed class RealtimePayload {
    /**
     * Created and updated commands share one Command shape; only the type string tells them apart.
     */
    @Serializable
    @SerialName("command.created")
    data class CommandCreated(val command: Command) : RealtimePayload()

    @Serializable
    @SerialName("command.updated")
    data class CommandUpdated(val command: Command) : RealtimePayload()

    /**
     * Proposals follow the same created and updated split as commands.
     */
    @Serializable
    @SerialName("proposal.created")
    data class ProposalCreated(val proposal: Proposal) : RealtimePayload()

    @Serializable
    @SerialName("proposal.updated")
    data class ProposalUpdated(val proposal: Proposal) : RealtimePayload()

    @Serializable
    @SerialName("sos.updated")
    data class SosUpdated(val sos: SosEvent) : RealtimePayload()

    @Serializable
    @SerialName("message.received")
    data class MessageReceived(val message: FamilyMessage) : RealtimePayload()

    @Serializable
    @SerialName("link.requested")
    data class LinkRequested(val link: Link) : RealtimePayload()

    @Serializable
    @SerialName("link.updated")
    data class LinkUpdated(val link: Link) : RealtimePayload()

    /**
     * This payload carries a list of zones rather than a single zone.
     */
    @Serializable
    @SerialName("zones.updated")
    data class ZonesUpdated(val zones: List<SafeZone>) : RealtimePayload()

    @Serializable
    @SerialName("event.appended")
    data class EventAppended(val event: Event) : RealtimePayload()

    /**
     * An offer carries a TalkTicket with its voice token, while a later update carries only the
     * session.
     */
    @Serializable
    @SerialName("talk.offered")
    data class TalkOffered(val ticket: TalkTicket) : RealtimePayload()

    @Serializable
    @SerialName("talk.updated")
    data class TalkUpdated(val session: TalkSession) : RealtimePayload()
}
