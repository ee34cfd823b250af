package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * What the AI helpers offer: [features] names them ("agent", "read", "transcribe", "speak"),
 * [speakVoice] is the voice server speech uses.
 */
@Serializable
data class AiStatus(
    val available: Boolean,
    val features: List<String> = emptyList(),
    val toolsVersion: Int? = null,
    val speakVoice: String? = null,
)

@Serializable
enum class AiRole { USER, ASSISTANT }

/** One block of an agent message. */
@Serializable
sealed class AiBlock {
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : AiBlock()

    @Serializable
    @SerialName("tool_use")
    data class ToolUse(val id: String, val name: String, val input: JsonObject) : AiBlock()

    @Serializable
    @SerialName("tool_result")
    data class ToolResult(val toolUseId: String, val content: String, val isError: Boolean = false) : AiBlock()
}

@Serializable
data class AiMessage(
    val role: AiRole,
    val content: List<AiBlock>,
)

@Serializable
data class AiContact(
    val id: String,
    val name: String,
)

/** What the agent is told about the phone; [toolsVersion] is the tool set the app offers. */
@Serializable
data class AiAgentContext(
    val screen: String?,
    val contacts: List<AiContact>,
    val now: Long,
    val timeZone: String?,
    val toolsVersion: Int,
)

@Serializable
data class AiAgentTurnRequest(
    val messages: List<AiMessage>,
    val context: AiAgentContext,
)

/** The model's turn; [stopReason] says why it stopped. */
@Serializable
data class AiAgentTurnResponse(
    val content: List<AiBlock>,
    val stopReason: String? = null,
)

@Serializable
data class AiReadResult(val text: String)

@Serializable
data class AiTranscript(val text: String)

/** Text for server speech; [rate] 1.0 is the server's normal pace. */
@Serializable
data class AiSpeakRequest(
    val text: String,
    val rate: Float? = null,
)

/** Limits of the AI endpoints that the client checks before sending. */
object AiLimits {
    val IMAGE_MIME_TYPES: Set<String> = setOf("image/jpeg", "image/png")
}

/** How far a tool may act without the senior's say-so: R0 reads, R1 acts reversibly, R2 needs a "yes". */
enum class AiToolRisk { R0, R1, R2, SOS }

/** One agent tool; builds whose tool version is below [since] don't offer it. */
data class AiToolSpec(
    val name: String,
    val risk: AiToolRisk,
    val since: Int,
)

/** Every agent tool the app knows. */
object AiTools {
    val ALL: List<AiToolSpec> = listOf(
        AiToolSpec("get_time_date", AiToolRisk.R0, 1),
        AiToolSpec("get_today_plan", AiToolRisk.R0, 1),
        AiToolSpec("get_medications", AiToolRisk.R0, 1),
        AiToolSpec("get_unread_messages", AiToolRisk.R0, 1),
        AiToolSpec("get_status", AiToolRisk.R0, 1),
        AiToolSpec("speak_text", AiToolRisk.R0, 1),
        AiToolSpec("open_screen", AiToolRisk.R1, 1),
        AiToolSpec("open_app", AiToolRisk.R1, 1),
        AiToolSpec("start_reader", AiToolRisk.R1, 1),
        AiToolSpec("set_voice", AiToolRisk.R1, 1),
        AiToolSpec("record_mood", AiToolRisk.R1, 2),
        AiToolSpec("call_contact", AiToolRisk.R2, 1),
        AiToolSpec("send_message", AiToolRisk.R2, 1),
        AiToolSpec("set_reminder", AiToolRisk.R2, 1),
        AiToolSpec("log_dose", AiToolRisk.R2, 1),
        AiToolSpec("answer_proposal", AiToolRisk.R2, 1),
        AiToolSpec("start_sos", AiToolRisk.SOS, 1),
    )
}
