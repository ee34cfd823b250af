/*
 * A closed set of agent conversation pieces: text, a named tool call with JSON input, and a tool
 * result referring to a call by toolUseId.
 */
package app.aldebex.senior.assistant

import kotlinx.serialization.json.JsonObject

sealed interface AgentBlock {
    data class Text(val text: String) : AgentBlock

    data class ToolUse(val id: String, val name: String, val input: JsonObject) : AgentBlock

    data class ToolResult(val toolUseId: String, val content: String, val isError: Boolean = false) : AgentBlock
}
