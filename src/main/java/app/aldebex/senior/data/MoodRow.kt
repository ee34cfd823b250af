/*
 * Room entity for one mood entry; latest() picks the row with the largest at.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "moods")
data class MoodRow(
    @PrimaryKey val id: String,
    val mood: String,
    val at: Long,
)
