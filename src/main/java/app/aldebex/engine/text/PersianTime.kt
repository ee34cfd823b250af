package app.aldebex.engine.text

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Times of day and moments in Persian, for the screen and for speech. */
object PersianTime {

    /** "۰۸:۳۰": 24-hour clock text with Persian digits. */
    fun clock(time: LocalTime): String =
        PersianDigits.toPersian("%02d:%02d".format(time.hour, time.minute))

    /**
     * The time as a person says it, on a 12-hour clock with the part of the day:
     * "۸ صبح", "۸ و ربع صبح", "۸ و نیم شب", "۲ و ۲۰ دقیقه بعدازظهر".
     */
    fun spokenTime(time: LocalTime): String {
        val hour = (time.hour % 12).let { if (it == 0) 12 else it }
        val minutes = when (time.minute) {
            0 -> ""
            15 -> " و ربع"
            30 -> " و نیم"
            else -> " و ${PersianDigits.toPersian(time.minute)} دقیقه"
        }
        return "${PersianDigits.toPersian(hour)}$minutes ${partOfDay(time.hour)}"
    }

    private fun partOfDay(hour: Int): String = when (hour) {
        0 -> "شب"
        in 1..4 -> "بامداد"
        in 5..11 -> "صبح"
        in 12..13 -> "ظهر"
        in 14..16 -> "بعدازظهر"
        in 17..19 -> "عصر"
        else -> "شب"
    }

    /**
     * How long ago (or how soon) [atMs] is from [nowMs], both epoch millis, in [zone]:
     * "همین الان", "۵ دقیقه پیش", "۲ ساعت پیش" within the same day, "دیروز، ۱۸:۳۰",
     * "فردا، ۰۸:۰۰", and the Jalali day and month ("۱۲ مهر، ۰۸:۳۰") for anything further.
     */
    fun relative(atMs: Long, nowMs: Long, zone: ZoneId): String {
        val diffMinutes = (nowMs - atMs) / 60_000
        val at = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDateTime()
        val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDateTime()
        val days = ChronoUnit.DAYS.between(now.toLocalDate(), at.toLocalDate())
        val ago = if (diffMinutes >= 0) "پیش" else "دیگر"
        val span = kotlin.math.abs(diffMinutes)
        return when {
            span < 1 -> "همین الان"
            span < 60 -> "${PersianDigits.toPersian(span)} دقیقه $ago"
            days == 0L -> "${PersianDigits.toPersian(span / 60)} ساعت $ago"
            days == -1L -> "دیروز، ${clock(at.toLocalTime())}"
            days == 1L -> "فردا، ${clock(at.toLocalTime())}"
            else -> "${PersianCalendarNames.dayMonth(at.toLocalDate())}، ${clock(at.toLocalTime())}"
        }
    }

    /**
     * When [target] is, seen from [now], as said before an action: "۱۰ دقیقه دیگر",
     * "امروز ساعت ۶ عصر", "فردا ساعت ۸ صبح", "پس‌فردا ساعت …", the weekday within the coming
     * week ("شنبه ساعت …"), else the Jalali day and month ("۱۲ مهر ساعت …").
     */
    fun describeWhen(target: LocalDateTime, now: LocalDateTime): String {
        val minutes = Duration.between(now, target).toMinutes()
        if (minutes in 1..59) return "${PersianDigits.toPersian(minutes)} دقیقه دیگر"
        val days = ChronoUnit.DAYS.between(now.toLocalDate(), target.toLocalDate())
        val day = when (days) {
            -1L -> "دیروز"
            0L -> "امروز"
            1L -> "فردا"
            2L -> "پس\u200Cفردا"
            in 3L..6L -> PersianCalendarNames.weekday(target.dayOfWeek)
            else -> PersianCalendarNames.dayMonth(target.toLocalDate())
        }
        return "$day ساعت ${spokenTime(target.toLocalTime())}"
    }
}
