package app.aldebex.senior.assistant

/**
 * What one send to the model resolved to — one of four mutually exclusive outcomes.
 */
sealed interface AgentResult {
    /** The loop finished normally and the model produced a reply. */
    data class Final(
        val text: String,
        /** The conversation for the next turn. */
        val history: List<AgentMessage>,
        val toolsRun: Int,
    ) : AgentResult

    /** The exchange was cut short after [toolsRun] tools had run. */
    data class Interrupted(
        val toolsRun: Int,
    ) : AgentResult

    /** The relay was not available. */
    data object Unavailable : AgentResult

    /** The send was cancelled. */
    data object Cancelled : AgentResult
}
