package app.aldebex.engine.text

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Dates in the Solar Hijri (Jalali) calendar, with Persian month and weekday names and
 * Persian digits.
 *
 * The conversion places 1 Farvardin of each year by the 33-year leap rule with the break years
 * of the astronomical calendar (the Borkowski method), which matches the official calendar for
 * every year the app will see.
 */
object PersianCalendarNames {

    /** A Jalali date; [month] 1 is Farvardin. */
    internal data class JalaliDate(val year: Int, val month: Int, val day: Int)

    private val MONTHS = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
    )

    /** "سه‌شنبه ۱۲ مهر ۱۴۰۳": weekday, day, month name and year, as spoken. */
    fun spokenDate(date: LocalDate): String {
        val j = toJalali(date)
        return "${weekday(date.dayOfWeek)} ${PersianDigits.toPersian(j.day)} ${MONTHS[j.month - 1]} " +
            PersianDigits.toPersian(j.year)
    }

    /** "۱۲ مهر": day and month name. */
    fun dayMonth(date: LocalDate): String {
        val j = toJalali(date)
        return "${PersianDigits.toPersian(j.day)} ${MONTHS[j.month - 1]}"
    }

    /** "سه‌شنبه ۱۲ مهر": weekday, day and month name. */
    fun weekdayDayMonth(date: LocalDate): String = "${weekday(date.dayOfWeek)} ${dayMonth(date)}"

    /** The Persian name of [day]; the Persian week starts on Saturday. */
    internal fun weekday(day: DayOfWeek): String = when (day) {
        DayOfWeek.SATURDAY -> "شنبه"
        DayOfWeek.SUNDAY -> "یکشنبه"
        DayOfWeek.MONDAY -> "دوشنبه"
        DayOfWeek.TUESDAY -> "سه\u200Cشنبه"
        DayOfWeek.WEDNESDAY -> "چهارشنبه"
        DayOfWeek.THURSDAY -> "پنجشنبه"
        DayOfWeek.FRIDAY -> "جمعه"
    }

    /** Years in which the 33-year cycle shifts (Borkowski), Jalali. */
    private val BREAKS = intArrayOf(
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178,
    )

    /** [date] in the Jalali calendar. */
    internal fun toJalali(date: LocalDate): JalaliDate {
        var jy = date.year - 621
        val cal = yearStart(jy)
        val farvardin1 = LocalDate.of(date.year, 3, cal.march)
        var k = ChronoUnit.DAYS.between(farvardin1, date).toInt()
        if (k >= 0) {
            // The first six months have 31 days: days 0..185 of the year.
            if (k <= 185) return JalaliDate(jy, 1 + k / 31, k % 31 + 1)
            k -= 186
        } else {
            // Before 1 Farvardin: the last months of the previous year, counted from 1 Mehr.
            // Esfand has 30 days when that year was a leap year.
            jy -= 1
            k += 179
            if (cal.yearsSinceLeap == 1) k += 1
        }
        return JalaliDate(jy, 7 + k / 30, k % 30 + 1)
    }

    /**
     * @property march the day in March of the Gregorian year [jy] + 621 on which Jalali year
     *   [jy] begins.
     * @property yearsSinceLeap 0 when [jy] is a leap year, 1 when [jy] - 1 was, and so on.
     */
    private class YearStart(val march: Int, val yearsSinceLeap: Int)

    private fun yearStart(jy: Int): YearStart {
        require(jy >= BREAKS.first() && jy < BREAKS.last()) { "Jalali year $jy out of range" }
        val gy = jy + 621
        var leapJ = -14
        var jp = BREAKS[0]
        var jump = 0
        for (i in 1 until BREAKS.size) {
            val jm = BREAKS[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = jm
        }
        var n = jy - jp
        // Leap years since the start of the era, up to jy.
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ += 1
        // Gregorian leap days up to gy.
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        val march = 20 + leapJ - leapG
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        var leap = ((n + 1) % 33 - 1) % 4
        if (leap == -1) leap = 4
        return YearStart(march, leap)
    }
}
