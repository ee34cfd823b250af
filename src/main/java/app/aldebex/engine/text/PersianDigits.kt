package app.aldebex.engine.text

/**
 * Digits between the Latin (0-9), Persian (۰-۹) and Arabic-Indic (٠-٩) forms.
 * Speech and screens get Persian digits; dialing, parsing and comparing get Latin ones.
 */
object PersianDigits {

    private const val PERSIAN_ZERO = '۰'
    private const val ARABIC_ZERO = '٠'

    /** [n] written with Persian digits; a minus sign stays as it is. */
    fun toPersian(n: Int): String = toPersian(n.toString())

    /** [n] written with Persian digits. */
    fun toPersian(n: Long): String = toPersian(n.toString())

    /** [s] with every Latin and Arabic-Indic digit replaced by its Persian digit. */
    fun toPersian(s: String): String = buildString(s.length) {
        for (ch in s) append(
            when (ch) {
                in '0'..'9' -> PERSIAN_ZERO + (ch - '0')
                in ARABIC_ZERO..'٩' -> PERSIAN_ZERO + (ch - ARABIC_ZERO)
                else -> ch
            },
        )
    }

    /** [s] with every Persian and Arabic-Indic digit replaced by its Latin digit. */
    fun toLatin(s: String): String = buildString(s.length) {
        for (ch in s) append(
            when (ch) {
                in PERSIAN_ZERO..'۹' -> '0' + (ch - PERSIAN_ZERO)
                in ARABIC_ZERO..'٩' -> '0' + (ch - ARABIC_ZERO)
                else -> ch
            },
        )
    }
}
