package app.aldebex.senior.assistant

/**
 * One message of the conversation.
 */
data class AgentMessage(val role: Role, val content: List<AgentBlock>) {
    /**
     * Only two roles exist; there is no separate system or tool role.
     */
    enum class Role { USER, ASSISTANT }
}
