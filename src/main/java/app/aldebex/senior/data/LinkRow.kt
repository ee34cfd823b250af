/*
 * Room entity mapped to the links table, one row per unique id.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "links")
data class LinkRow(
    @PrimaryKey val id: String,
    val status: String,
    val memberId: String,
    val json: String,
    val updatedAt: Long,
)
