package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Proposal-inbox reads and writes against [ProposalRow].
 */
@Dao
interface ProposalDao {
    /** The unanswered proposals, oldest first. */
    @Query("SELECT * FROM proposals WHERE localState = 'AWAITING_SENIOR' ORDER BY receivedAt")
    fun awaiting(): Flow<List<ProposalRow>>

    /** Id and summary of every proposal that has a summary. */
    @Query("SELECT id, summary FROM proposals WHERE summary IS NOT NULL")
    fun summaries(): Flow<List<ProposalSummary>>

    /** The unanswered proposals as [ProposalRow], one-shot. */
    @Query("SELECT * FROM proposals WHERE localState = 'AWAITING_SENIOR' ORDER BY receivedAt")
    suspend fun awaitingNow(): List<ProposalRow>

    /** The row for [id], or null. */
    @Query("SELECT * FROM proposals WHERE id = :id")
    suspend fun get(id: String): ProposalRow?

    /** Observe a single proposal by id, or null. */
    @Query("SELECT * FROM proposals WHERE id = :id")
    fun observe(id: String): Flow<ProposalRow?>

    /**
     * Inserts [row], or replaces the whole stored row that shares its key, so no column keeps its
     * old value. The flows from awaiting, summaries and observe emit again after each write.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ProposalRow)
}
