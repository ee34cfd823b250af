/*
 * Room access to the moods table: inserts mood rows and observes the newest one.
 */
package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MoodDao {
    /**
     * A row whose id already exists is skipped, not replaced.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(row: MoodRow)

    @Query("SELECT * FROM moods ORDER BY at DESC LIMIT 1")
    fun latest(): Flow<MoodRow?>
}
