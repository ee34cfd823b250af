package app.aldebex.senior.data

// One logged event of a plan occurrence; the occurrence is identified
// by (planId, dueAt).
data class DoseLogRow(
    val id: String,
    val planId: String,
    val planName: String,
    val dueAt: Long,
    val state: String,
    val loggedAt: Long,
    val source: String,
)
