package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached messages stored as JSON. localPath is the locally stored media file;
 *  null until it has been stored. */
@Entity(tableName = "family_messages")
data class MessageRow(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val json: String,
    val localPath: String? = null,
    /** Set when the message is marked read; null while unread. */
    val readAt: Long? = null,
)
