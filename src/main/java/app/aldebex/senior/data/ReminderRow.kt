package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Reminder row holding its JSON. */
@Entity(tableName = "reminders")
data class ReminderRow(
    @PrimaryKey val id: String,
    val json: String,
)
