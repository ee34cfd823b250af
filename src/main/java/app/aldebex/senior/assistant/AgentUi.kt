package app.aldebex.senior.assistant

/**
 * What the agent needs from the screen it is talking over — a port, so the loop is testable without
 * touching [android.app.Activity].
 */
interface AgentUi {
    /** Shows that the agent is working. */
    fun working()

    /** A one-shot approval: suspends until the user answers, accepted or not. */
    suspend fun confirm(prompt: String): Boolean
}
