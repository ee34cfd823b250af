package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * When a medication or reminder fires: either once at [oneOffAt] (epoch ms), or on every one of
 * [times] on the [days] of the week between [startDate] and [endDate].
 *
 * A one-off ignores times, days and dates. An empty [days] set means every day. The dates are
 * ISO `yyyy-MM-dd` strings, both inclusive, null when unset. The occurrence math lives in
 * `senior.reminders.ScheduleMath`.
 */
@Serializable
data class Schedule(
    val times: List<TimeOfDay> = emptyList(),
    val days: Set<Weekday> = emptySet(),
    val oneOffAt: Long? = null,
    val startDate: String? = null,
    val endDate: String? = null,
) {
    /** True for a schedule that fires once, at [oneOffAt]. */
    val isOneOff: Boolean get() = oneOffAt != null
}

/**
 * A wall-clock time of day, ordered by [minutesOfDay]. [toString] gives "HH:mm".
 */
@Serializable
data class TimeOfDay(val hour: Int, val minute: Int) : Comparable<TimeOfDay> {

    /** Minutes since midnight, 0 until 1440. */
    val minutesOfDay: Int get() = hour * 60 + minute

    override fun compareTo(other: TimeOfDay): Int = minutesOfDay.compareTo(other.minutesOfDay)

    /** Two-digit hour and minute in Latin digits whatever the locale, e.g. "07:05". */
    override fun toString(): String =
        hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')

    companion object {
        private const val MINUTES_PER_DAY = 24 * 60

        /**
         * The time [minutes] after midnight, wrapped around the day in both directions: −60 gives
         * 23:00 and 1440 gives 00:00.
         */
        fun ofMinutes(minutes: Int): TimeOfDay {
            val m = Math.floorMod(minutes, MINUTES_PER_DAY)
            return TimeOfDay(m / 60, m % 60)
        }
    }
}

/**
 * Days of the week in the Persian order, Saturday first. [iso] is the ISO-8601 number
 * (Monday 1 … Sunday 7), as `java.time.DayOfWeek.getValue()` gives it.
 */
@Serializable
enum class Weekday(val iso: Int) {
    SAT(6),
    SUN(7),
    MON(1),
    TUE(2),
    WED(3),
    THU(4),
    FRI(5),
    ;

    companion object {
        /** The weekday for an ISO day number 1..7; throws for any other number. */
        fun fromIso(iso: Int): Weekday = entries.first { it.iso == iso }
    }
}

/**
 * A daily quiet window from [start] until [end] (exclusive). When [end] is not after [start] the
 * window runs past midnight; equal bounds make it empty.
 */
@Serializable
data class QuietHours(val start: TimeOfDay, val end: TimeOfDay)
