package app.aldebex.senior.circle

/**
 * A family member who is watching right now.
 */
data class LiveViewer(
    val memberId: String,
    val name: String,
)
