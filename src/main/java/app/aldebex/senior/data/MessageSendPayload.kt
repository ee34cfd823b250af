/*
 * Serializable body for sending one message to a member; text, file path and duration default to
 * null.
 */
package app.aldebex.senior.data

import app.aldebex.model.MessageKind
import kotlinx.serialization.Serializable

@Serializable
data class MessageSendPayload(
    val clientId: String,
    val toMemberId: String,
    val kind: MessageKind,
    val text: String? = null,
    val filePath: String? = null,
    val durationMs: Long? = null,
)
