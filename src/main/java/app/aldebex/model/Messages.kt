package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind { TEXT, PHOTO, VOICE }

@Serializable
enum class MessageDirection { TO_SENIOR, FROM_SENIOR }

/**
 * A message between the senior and a family member. Photo and voice messages carry their
 * media in [mediaId]; [text] is the body of a text or the caption of the others.
 */
@Serializable
data class FamilyMessage(
    val id: String,
    val seniorId: String,
    val direction: MessageDirection,
    val kind: MessageKind,
    val fromId: String,
    val fromName: String,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val createdAt: Long,
    val readAt: Long? = null,
)

/** A family member sends a message to the senior. */
@Serializable
data class SendMessageRequest(
    val kind: MessageKind,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
)

/** The senior replies to [toMemberId]; [clientId] makes a resend the same message. */
@Serializable
data class SeniorSendMessageRequest(
    val clientId: String,
    val toMemberId: String,
    val kind: MessageKind,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
)
