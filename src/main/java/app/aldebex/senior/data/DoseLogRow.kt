package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// One logged event of a plan occurrence; the occurrence is identified
// by (planId, dueAt).
@Entity(tableName = "dose_logs")
data class DoseLogRow(
    @PrimaryKey val id: String,
    val planId: String,
    val planName: String,
    val dueAt: Long,
    val state: String,
    val loggedAt: Long,
    val source: String,
)
