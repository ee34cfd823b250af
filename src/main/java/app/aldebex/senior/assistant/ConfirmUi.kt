package app.aldebex.senior.assistant

/** The confirm surface shown by the assistant. */
data class ConfirmUi(
    val prompt: String,
    /** When true the global Cancel banner surfaces. */
    val cancelWindow: Boolean,
    /** Seconds left in a timed YES/NO window. */
    val secondsLeft: Int? = null,
    /** Non-null for the two-step confirm. */
    val step: String? = null,
    /** Name of the contact the action targets, shown on screen. */
    val contactName: String? = null,
)
