/*
 * Declares dose log storage: inserts, occurrence lookups, and time-range reads as an observed Flow
 * or one-shot list.
 */
package app.aldebex.senior.data

import kotlinx.coroutines.flow.Flow

/** Access to the dose log rows. */
interface DoseDao {
    suspend fun insert(row: DoseLogRow)

    /**
     * Returns a list because one occurrence can have several logged rows.
     */
    suspend fun forOccurrence(planId: String, dueAt: Long): List<DoseLogRow>

    fun between(from: Long, to: Long): Flow<List<DoseLogRow>>

    suspend fun betweenNow(from: Long, to: Long): List<DoseLogRow>

    suspend fun count(): Int
}
