package app.aldebex.senior.reminders

/**
 * Decides what happens when the shade goes unanswered.
 *
 * Kept free of a database, a clock, or an alarm manager so it can be tested on its own.
 */
object AlertLadder {

    /** How long "Snooze" waits before it shows again, in minutes. */
    const val SNOOZE_MIN = 10

    /**
     * The next rung after [attempt] goes unanswered at [firedAt].
     *
     * @param repeat how many follow-ups this reminder asked for; `0` times out first.
     * @param intervalMin minutes between follow-ups.
     */
    fun after(attempt: Int, firedAt: Long, repeat: Int, intervalMin: Int): LadderStep {
        // The multiplication is done in Long so large intervals cannot overflow Int. With repeat 2
        // and interval 5, attempts 1 and 2 repeat at firedAt + 300000, and attempt 3 times out.
        val next = firedAt + intervalMin * 60_000L
        return if (attempt <= repeat) LadderStep.Repeat(next, attempt + 1) else LadderStep.Timeout(next)
    }
}
