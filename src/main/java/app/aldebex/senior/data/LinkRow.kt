package app.aldebex.senior.data

/**
 * status and memberId sit as plain fields beside the json text.
 */
data class LinkRow(
    val id: String,
    val status: String,
    val memberId: String,
    val json: String,
    val updatedAt: Long,
)
