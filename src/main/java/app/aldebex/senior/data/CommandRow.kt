/*
 * Maps one row of the commands table; id is the primary key that put, get and setState match on.
 */
package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "commands")
data class CommandRow(
    @PrimaryKey val id: String,
    val type: String,
    val json: String,
    val localState: String,     // PROMPT | RUNNING | DONE
    val receivedAt: Long,
)
