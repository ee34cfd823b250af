package app.aldebex.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * The brand palette as Compose colours. The values are those of the design system's colour
 * resources (`R.color.aldebex_*` in res/values/colors.xml), so code that has no Context, such as
 * default parameter values, can use them.
 */
object AldebexColors {
    val anar600 = Color(0xFFC0392B)
    val firoozeh300 = Color(0xFF7FD1D8)
    val firoozeh700 = Color(0xFF0E7C86)
    val ink = Color(0xFF1A1A1A)
    val paper = Color(0xFFFFFBF3)
    val pesteh700 = Color(0xFF4E7D2A)
    val sand = Color(0xFFF3E7D3)
    val surmeh800 = Color(0xFF1B264F)
    val surmeh900 = Color(0xFF0F1733)
    val zaferan500 = Color(0xFFF2A900)

    /**
     * Parses "#RRGGBB" (opaque) or "#AARRGGBB", with or without the leading '#', as stored for
     * pill colours. Anything else throws, as Android's Color.parseColor does.
     */
    fun fromHex(hex: String): Color {
        val digits = hex.removePrefix("#")
        val value = digits.toLong(16)
        return when (digits.length) {
            6 -> Color(0xFF000000L or value)
            8 -> Color(value)
            else -> throw IllegalArgumentException("Unknown colour: $hex")
        }
    }
}
