/*
 * Room row of the activity table: a JSON payload under a unique key, timestamped.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "activity")
data class ActivityRow(@PrimaryKey val key: String, val at: Long, val json: String)
