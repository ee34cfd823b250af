package app.aldebex.engine.voice

/** One choice of a clarification: a contact's [id] and the [label] shown and spoken. */
data class Candidate(val id: String, val label: String)
