package app.aldebex.senior.reminders

/** Steps of the reminder ladder. */
sealed interface LadderStep {
    /** Fire again at [at] as attempt number [attempt]. */
    data class Repeat(val at: Long, val attempt: Int) : LadderStep
    /** The ladder times out at [at]. */
    data class Timeout(val at: Long) : LadderStep
}
