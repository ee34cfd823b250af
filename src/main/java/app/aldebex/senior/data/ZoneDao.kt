package app.aldebex.senior.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

/**
 * The family's safe zones, each with whether the senior was last seen inside it.
 */
@Dao
interface ZoneDao {
    /** Inserts the row, or updates every column of the row with the same id in place. */
    @Upsert
    suspend fun put(row: ZoneRow)

    @Query("SELECT * FROM zones")
    suspend fun all(): List<ZoneRow>

    @Query("DELETE FROM zones")
    suspend fun clear()

    /** Null clears the flag: the zone's side is unknown until the next fix. */
    @Query("UPDATE zones SET inside = :inside WHERE id = :id")
    suspend fun setInside(id: String, inside: Boolean?)

    /**
     * Replaces the whole set in one transaction; callers carry each zone's known [ZoneRow.inside]
     * over in [rows].
     */
    @Transaction
    suspend fun replace(rows: List<ZoneRow>) {
        clear()
        rows.forEach { put(it) }
    }
}
