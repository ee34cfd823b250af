package app.aldebex.senior.family

/** Stan bieżącego sygnału „szukaj mnie". */
data class RingSession(
    val commandId: String,
    val fromName: String,
    val startedAt: Long,
)
