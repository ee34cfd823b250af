package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One pending write in the outbox. [payloadJson] is the encoded request body of its [kind];
 * [idempotencyKey] travels with the request so a retried push counts once on the server.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val payloadJson: String,
    val idempotencyKey: String,
    val createdAt: Long,
    /** Failed push attempts so far. */
    val attempts: Int = 0,
    /** Not due before this time; 0 means due at once. */
    val nextAttemptAt: Long = 0,
)
