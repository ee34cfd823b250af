package app.aldebex.engine.blueprint

/** The pill colours a medication can be marked with: "#RRGGBB" and its Persian name. */
object PillPalette {

    val ALL: List<Pair<String, String>> = listOf(
        "#FFFFFF" to "سفید",
        "#F5D547" to "زرد",
        "#F39C3D" to "نارنجی",
        "#F4A7B9" to "صورتی",
        "#D64545" to "قرمز",
        "#4A90D9" to "آبی",
        "#4CAF6A" to "سبز",
        "#8B5A3C" to "قهوه‌ای",
    )

    /**
     * True when "#RRGGBB" [hex] is light enough to need dark ink: its relative luminance (sRGB,
     * as Compose's `Color.luminance()` gives it) is above 0.4. Text that is no colour is not light.
     */
    fun isLight(hex: String): Boolean {
        val rgb = hex.removePrefix("#").toIntOrNull(16) ?: return false
        fun channel(shift: Int): Double {
            val c = ((rgb shr shift) and 0xFF) / 255.0
            return if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0) > 0.4
    }
}
