/*
 * Holds the string labels that tag outbox actions, plus two lists that group some of them. The
 * lists are built from the constants, so changing a label's value also changes what the lists
 * contain.
 */
package app.aldebex.senior.data

/**
 * 出站队列分发处理的动作类型标签。
 */
object OutboxKind {
    /**
     * All labels here are distinct, so each one names exactly one action kind.
     */
    const val SOS_RAISE = "sos.raise"
    const val SOS_RESOLVE = "sos.resolve"
    const val DOSES = "dose.upload"
    const val CONFIG_PUT = "config.put"
    const val PROPOSAL_DECISION = "proposal.decision"
    const val ZONE_TRANSITION = "zone.transition"
    const val LOCATIONS = "location.upload"
    const val HEARTBEAT = "heartbeat"

    const val PROFILE = "profile.update"
    const val LINK_GRANTS = "link.grants"
    const val LINK_DECISION = "link.decision"
    const val LINK_REVOKE = "link.revoke"

    const val COMMAND_UPDATE = "command.update"

    const val MOOD = "mood.log"

    const val MESSAGE_SEND = "message.send"
    const val MESSAGE_READ = "message.read"

    const val PHOTO_CHECKIN = "photo.checkin"

    /** 同意面的动作：撤销、授予与批准/拒绝。 */
    val CONSENT = listOf(LINK_REVOKE, LINK_GRANTS, LINK_DECISION)

    /** 紧急动作：SOS 触发加上同意面动作。 */
    val URGENT = listOf(SOS_RAISE) + CONSENT
}
