package app.aldebex.senior.reminders

/** Which rung of [AlarmLadder] actually armed. */
enum class AlarmRung {
    /**
     * Declared in the same strongest-first order that AlarmLadder.rungs tries them.
     */
    ALARM_CLOCK,

    EXACT_IDLE,

    /** Cannot hold the time. */
    INEXACT,
}
