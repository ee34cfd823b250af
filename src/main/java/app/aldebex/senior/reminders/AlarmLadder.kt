package app.aldebex.senior.reminders

/**
 * The fallback ladder - decided once, in one place.
 *
 * The exact-alarm grant is read at scheduling time and fed in here, which is why this is a
 * pure function over it, exercised without a device or an alarm manager in the loop.
 */
object AlarmLadder {

    /**
     * The rungs worth attempting, strongest first. Without the exact grant only the inexact
     * rung is attempted.
     */
    fun rungs(canScheduleExact: Boolean): List<AlarmRung> =
        if (canScheduleExact) {
            listOf(AlarmRung.ALARM_CLOCK, AlarmRung.EXACT_IDLE, AlarmRung.INEXACT)
        } else {
            listOf(AlarmRung.INEXACT)
        }

    /**
     * Try each rung in order and report the one that took. A permission failure on an exact rung
     * falls through to the next one, so only the inexact rung's failure propagates: past
     * `INEXACT` there is nothing left to fall back to.
     */
    fun arm(canScheduleExact: Boolean, attempt: (AlarmRung) -> Unit): AlarmRung {
        // The first rung whose attempt returns without throwing is reported, so the list order
        // decides the preference.
        for (rung in rungs(canScheduleExact)) {
            try {
                attempt(rung)
                return rung
            } catch (e: SecurityException) {
                // Only SecurityException is caught. Any other exception propagates from whichever
                // rung threw it, and no weaker rung is tried.
                if (rung == AlarmRung.INEXACT) throw e
            }
        }
        // Unreachable: `rungs` is never empty and the loop returns or rethrows.
        return AlarmRung.INEXACT
    }

    /** The one rung that cannot hold a time. */
    fun isDegraded(rung: AlarmRung): Boolean = rung == AlarmRung.INEXACT
}
