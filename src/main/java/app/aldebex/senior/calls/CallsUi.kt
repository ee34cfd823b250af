package app.aldebex.senior.calls

/**
 * UI state of the Calls screen; the ViewModel replaces it with `copy`
 * on each transition.
 */
data class CallsUi(
    val announce: CallAnnounce? = null,
    /** Number awaiting the unknown-number confirm, if any. */
    val unknownNumber: String? = null,
    val keypad: String = "",
    /** Keypad visibility. */
    val showKeypad: Boolean = false,
)
