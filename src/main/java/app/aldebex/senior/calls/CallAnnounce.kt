package app.aldebex.senior.calls

/**
 * Announce of a caller about to be dialled: who, which number, and how
 * many seconds are left on the countdown.
 */
data class CallAnnounce(
    val name: String,
    val number: String,
    val secondsLeft: Int,
    /** Local photo path; null when there is none. */
    val photoPath: String? = null,
)
