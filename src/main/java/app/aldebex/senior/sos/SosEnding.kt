package app.aldebex.senior.sos

/** How an SOS episode ended. */
sealed interface SosEnding {
    /** The SOS was cancelled. */
    data object Cancelled : SosEnding

    /** The SOS was closed by the user herself. */
    data object ClosedByHer : SosEnding

    /** The SOS was closed elsewhere; [by] tells who closed it, when known. */
    data class ClosedElsewhere(val by: String?) : SosEnding
}
