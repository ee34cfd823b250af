/*
 * Room entity for table zones: keyed by id, holding JSON text and a nullable inside flag.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "zones")
data class ZoneRow(
    @PrimaryKey val id: String,
    val json: String,
    val inside: Boolean? = null,
)
