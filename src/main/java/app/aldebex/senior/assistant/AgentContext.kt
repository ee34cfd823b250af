package app.aldebex.senior.assistant

/** Agent'a dışarıdan verilen güncel bilgiler. */
data class AgentContext(
    val screen: String?,
    val contacts: List<AgentContact>,
    val now: Long,
    val timeZone: String?,
)
