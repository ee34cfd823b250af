package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * The family circle: links to family members and the activity log shown to the senior.
 */
@Dao
interface CircleDao {
    /** Every link in the order the rows were stored (the server's order after a replace). */
    @Query("SELECT * FROM links ORDER BY rowid")
    fun links(): Flow<List<LinkRow>>

    @Query("SELECT * FROM links ORDER BY rowid")
    suspend fun linksNow(): List<LinkRow>

    @Query("SELECT * FROM links WHERE id = :id")
    suspend fun link(id: String): LinkRow?

    /** Inserts the row, or updates every column of the row with the same id in place. */
    @Upsert
    suspend fun putLink(row: LinkRow)

    @Query("DELETE FROM links")
    suspend fun clearLinks()

    /**
     * Runs as one transaction, so observers of [links] never see the emptied table; ids missing
     * from [rows] are gone afterwards.
     */
    @Transaction
    suspend fun replaceLinks(rows: List<LinkRow>) {
        clearLinks()
        rows.forEach { putLink(it) }
    }

    /** The activity log, newest first. */
    @Query("SELECT * FROM activity ORDER BY at DESC")
    fun activity(): Flow<List<ActivityRow>>

    /** Keyed by the event's semantic key, so recording the same event again overwrites it. */
    @Upsert
    suspend fun putActivity(row: ActivityRow)
}
