package app.aldebex.senior.assistant

/**
 * The conversational agent's connection to the cloud.
 */
interface AgentRelay {
    /** Liveness check. */
    suspend fun available(): Boolean

    /** Send the whole history, get the next turn back. */
    suspend fun turn(messages: List<AgentMessage>, context: AgentContext): AgentTurn?
}
