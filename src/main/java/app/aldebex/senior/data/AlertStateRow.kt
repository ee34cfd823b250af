package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-reminder alert progression: escalation attempts and whether the alert was answered.
 */
@Entity(tableName = "alert_state")
data class AlertStateRow(
    @PrimaryKey val key: String,
    val kind: String,
    val itemId: String,
    /** The due time this state belongs to. */
    val dueAt: Long,
    val attempts: Int = 0,
    val answered: Boolean = false,
    /** When the alert last fired; 0 if it has not fired yet. */
    val lastFiredAt: Long = 0L,
)
