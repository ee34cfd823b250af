/*
 * Room queries over family_messages: whole-row upserts, one-shot and Flow reads, and two narrow
 * updates that set only the media path or the read time.
 */
package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Replaces all columns of an existing row with the same id, so putting a row with a null
     * localPath or readAt clears values stored earlier.
     */
    @Upsert
    suspend fun put(row: MessageRow)

    @Query("SELECT * FROM family_messages ORDER BY createdAt DESC")
    fun all(): Flow<List<MessageRow>>

    @Query("SELECT * FROM family_messages WHERE id = :id")
    suspend fun get(id: String): MessageRow?

    @Query("SELECT * FROM family_messages WHERE id = :id")
    fun observe(id: String): Flow<MessageRow?>

    /** Rows whose media hasn't been stored locally yet. */
    @Query("SELECT * FROM family_messages WHERE localPath IS NULL")
    suspend fun missingMedia(): List<MessageRow>

    @Query("UPDATE family_messages SET localPath = :path WHERE id = :id")
    suspend fun setLocalPath(id: String, path: String)

    /** Only an unread row gets stamped; an existing readAt is kept. */
    @Query("UPDATE family_messages SET readAt = :at WHERE id = :id AND readAt IS NULL")
    suspend fun markRead(id: String, at: Long)
}
