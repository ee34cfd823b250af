package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * All DAO queries address id 0, so putMeta's REPLACE overwrites this one row.
 */
@Entity(tableName = "config_meta")
data class ConfigMetaRow(
    @PrimaryKey val id: Int = 0,          // single row
    val version: Int,                     // local edit counter
    val prefsJson: String,                // Prefs serialised
    val updatedAt: Long,
    // Server-side config version, separate from the local `version` counter.
    val serverVersion: Int = 0,
)
