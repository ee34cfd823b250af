package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import java.math.BigDecimal

/** Persian names of blueprint values, for settings, history and change descriptions. */
object Labels {

    fun layout(layout: Layout): String = when (layout) {
        Layout.FOCUS -> "چهار کاشی بزرگ"
        Layout.GRID -> "شش کاشی"
    }

    fun theme(theme: ThemeMode): String = when (theme) {
        ThemeMode.WARM -> "گرم و آرام"
        ThemeMode.CONTRAST -> "پرکنتراست"
    }

    /** [value] in Persian digits with the Persian decimal sign and no trailing zeros: 1.3 → "۱٫۳", 1.0 → "۱". */
    fun decimal(value: Float): String {
        val plain = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        return PersianDigits.toPersian(plain).replace('.', '٫')
    }
}
