package app.aldebex.senior.settings

/** یک بستگی نرم‌افزاری/داده با پروانه‌اش. */
data class ThirdPartyItem(
    val name: String,
    val line: String,
    val licence: String,
    val file: String,
)
