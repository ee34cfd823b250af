package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached medication entries stored as JSON. photoPath is null until a photo is stored. */
@Entity(tableName = "medications")
data class MedicationRow(
    @PrimaryKey val id: String,
    val json: String,
    val photoPath: String? = null,
)
