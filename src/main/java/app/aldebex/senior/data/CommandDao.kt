/*
 * Room access to the commands table: read rows whose localState is PROMPT, oldest received first;
 * fetch one row by id; upsert a row; and change a row's localState.
 */
package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CommandDao {
    /**
     * Emits a new list whenever the commands table changes, while promptsNow runs the same query
     * once.
     */
    @Query("SELECT * FROM commands WHERE localState = 'PROMPT' ORDER BY receivedAt")
    fun prompts(): Flow<List<CommandRow>>

    @Query("SELECT * FROM commands WHERE localState = 'PROMPT' ORDER BY receivedAt")
    suspend fun promptsNow(): List<CommandRow>

    @Query("SELECT * FROM commands WHERE id = :id")
    suspend fun get(id: String): CommandRow?

    @Upsert
    suspend fun put(row: CommandRow)

    /**
     * An unknown id matches no rows, so nothing changes and no error is raised.
     */
    @Query("UPDATE commands SET localState = :state WHERE id = :id")
    suspend fun setState(id: String, state: String)
}
