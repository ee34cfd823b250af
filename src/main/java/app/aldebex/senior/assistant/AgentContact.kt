package app.aldebex.senior.assistant

/** One contact as the agent sees it: the id its tools take back, and the name it may say. */
data class AgentContact(val id: String, val name: String)
