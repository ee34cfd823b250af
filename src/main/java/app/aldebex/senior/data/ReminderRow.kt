package app.aldebex.senior.data

/** Reminder row holding its JSON. */
data class ReminderRow(
    val id: String,
    val json: String,
)
