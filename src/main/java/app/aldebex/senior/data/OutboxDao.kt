package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The offline write-behind queue of pending writes.
 */
@Dao
interface OutboxDao {
    /**
     * A row whose id is already queued is replaced whole: the new kind, payload, key and createdAt
     * take its place and attempts and backoff start again. Stable ids (config.put, grants:<id>,
     * sos:<clientId> …) so keep one pending row each, carrying the latest request.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: OutboxEntity)

    /** Observed pending row count. */
    @Query("SELECT COUNT(*) FROM outbox") fun pendingCount(): Flow<Int>

    /** Snapshot of the pending row count. */
    @Query("SELECT COUNT(*) FROM outbox") suspend fun pendingCountNow(): Int

    /** Only rows past their backoff are due. */
    @Query("SELECT * FROM outbox WHERE nextAttemptAt <= :now ORDER BY nextAttemptAt LIMIT :limit")
    suspend fun due(now: Long, limit: Int = 50): List<OutboxEntity>

    /** Due rows of the given kinds. */
    @Query("SELECT * FROM outbox WHERE kind IN (:kinds) AND nextAttemptAt <= :now ORDER BY createdAt")
    suspend fun dueOfKinds(now: Long, kinds: List<String>): List<OutboxEntity>

    /**
     * Returns every row whatever its nextAttemptAt, oldest createdAt first, so rows still in
     * backoff are included.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAt") suspend fun all(): List<OutboxEntity>

    /**
     * The row is skipped by due() until nextAttemptAt; defer() moves that time without counting an
     * attempt.
     */
    @Query("UPDATE outbox SET attempts = attempts + 1, nextAttemptAt = :nextAttemptAt WHERE id = :id")
    suspend fun markFailed(id: String, nextAttemptAt: Long)

    /**
     * Deletes by id alone, whatever the row's key or payload; removeSent is the guarded variant.
     */
    @Query("DELETE FROM outbox WHERE id = :id") suspend fun remove(id: String)

    /** Defers an item without counting a failure. */
    @Query("UPDATE outbox SET nextAttemptAt = :nextAttemptAt WHERE id = :id")
    suspend fun defer(id: String, nextAttemptAt: Long)

    /**
     * Deletes the sent row only if it is still the exact row that was read (same id, idempotency key,
     * createdAt and payload) and its payload is not empty. Returns the number of rows deleted: 0 means
     * the row was overwritten in the meantime and must not be finalized.
     */ @Query(
        "DELETE FROM outbox WHERE id = :id AND idempotencyKey = :idempotencyKey " +
            "AND createdAt = :createdAt AND payloadJson = :payloadJson AND payloadJson != ''",
    )
    /**
     * Pass the values exactly as read from due() or dueOfKinds(). A row rewritten under the same
     * id in between differs in one of them and is kept.
     */
    suspend fun removeSent(id: String, idempotencyKey: String, createdAt: Long, payloadJson: String): Int

    /** Earliest scheduled retry time of the rows of the given kind, or null if there is none. */
    @Query("SELECT MIN(nextAttemptAt) FROM outbox WHERE kind = :kind AND nextAttemptAt > 0")
    suspend fun nextAttemptOfKind(kind: String): Long?

    /** Makes every row of the given kinds due now. */
    @Query("UPDATE outbox SET nextAttemptAt = 0 WHERE kind IN (:kinds)")
    suspend fun retryNow(kinds: List<String>)

    /**
     * Makes every row due now, regardless of kind.
     */
    @Query("UPDATE outbox SET nextAttemptAt = 0")
    suspend fun retryAllNow()
}
