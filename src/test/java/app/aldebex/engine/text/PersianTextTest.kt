package app.aldebex.engine.text

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class PersianTextTest {

    @Test
    fun digitsConvertBothWaysFromPersianAndArabicIndic() {
        assertEquals("۱۴۰۳", PersianDigits.toPersian(1403))
        assertEquals("-۱۲۰", PersianDigits.toPersian(-120L))
        assertEquals("۰۹۱۲-۳۴۵ ۳", PersianDigits.toPersian("0912-345 ٣"))
        assertEquals("0912345 abc", PersianDigits.toLatin("۰۹۱۲٣٤٥ abc"))
    }

    @Test
    fun jalaliDatesOnKnownDaysAcrossLeapYears() {
        // Nowruz 1403; 1403 is a leap year, so Esfand has 30 days and 1404 starts on 21 March.
        assertEquals("چهارشنبه ۱ فروردین ۱۴۰۳", PersianCalendarNames.spokenDate(LocalDate.of(2024, 3, 20)))
        assertEquals("پنجشنبه ۳۰ اسفند ۱۴۰۳", PersianCalendarNames.spokenDate(LocalDate.of(2025, 3, 20)))
        assertEquals("جمعه ۱ فروردین ۱۴۰۴", PersianCalendarNames.spokenDate(LocalDate.of(2025, 3, 21)))
        // 1401 is not: its Esfand ends on the 29th.
        assertEquals("دوشنبه ۲۹ اسفند ۱۴۰۱", PersianCalendarNames.spokenDate(LocalDate.of(2023, 3, 20)))
        // The second half of the year (30-day months), and a date across the Gregorian leap day 2000.
        assertEquals("یکشنبه ۲۲ بهمن", PersianCalendarNames.weekdayDayMonth(LocalDate.of(1979, 2, 11)))
        assertEquals("۱ دی", PersianCalendarNames.dayMonth(LocalDate.of(2024, 12, 21)))
        assertEquals("شنبه ۱۱ دی ۱۳۷۸", PersianCalendarNames.spokenDate(LocalDate.of(2000, 1, 1)))
    }

    @Test
    fun matchKeyFoldsTheSpellingsContactNamesArriveIn() {
        // ZWNJ, space and run-together forms; Arabic ye and kaf; diacritics; digits.
        assertEquals(PersianText.matchKey("نوهام"), PersianText.matchKey("نوه‌ام"))
        assertEquals(PersianText.matchKey("نوهام"), PersianText.matchKey("نوه ام"))
        assertEquals("علیکریم", PersianText.matchKey("عليّ كريم"))
        assertEquals("اقا3", PersianText.matchKey("آقا ٣"))
        assertEquals("سلام دنیا", PersianText.normalize("  سلام \u200C دنیا\u200C "))
        assertEquals("نوه", PersianText.stripPossessive("نوه‌ام"))
        assertEquals("دختر", PersianText.stripPossessive("دخترمون"))
        assertEquals("بابا", PersianText.stripPossessive("بابام"))
    }
}
