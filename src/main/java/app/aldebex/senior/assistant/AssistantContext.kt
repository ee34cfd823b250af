package app.aldebex.senior.assistant

import app.aldebex.engine.voice.InstalledApp
import app.aldebex.model.Blueprint
import app.aldebex.model.Contact
import java.time.LocalDateTime
import java.time.ZoneId

/** Everything the engine needs that the model should not have to send itself. */
data class AssistantContext(
    val blueprint: Blueprint,
    val contacts: List<Contact>,
    val apps: List<InstalledApp>,
    val now: LocalDateTime,
    val zone: ZoneId,
)
