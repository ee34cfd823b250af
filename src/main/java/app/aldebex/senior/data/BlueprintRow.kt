/*
 * A Room row holding blueprint JSON, keyed by its integer version, so each version is stored once.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blueprints")
data class BlueprintRow(
    @PrimaryKey val version: Int,
    val json: String,
    val createdAt: Long,
)
