package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Contact row holding its [json] and an optional [photoPath]. */
@Entity(tableName = "contacts")
data class ContactRow(
    @PrimaryKey val id: String,
    val sortOrder: Int,
    val json: String,
    val photoPath: String? = null,
)
