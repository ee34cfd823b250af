/*
 * One relay turn: its content blocks and a nullable stop reason.
 */
package app.aldebex.senior.assistant

data class AgentTurn(val content: List<AgentBlock>, val stopReason: String?)
