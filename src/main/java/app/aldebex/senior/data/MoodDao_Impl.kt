/*
 * Room's implementation of MoodDao. Inserts bind each MoodRow into an INSERT OR IGNORE statement
 * run inside a write transaction. latest() returns a Flow that reruns its query each time the
 * moods table is invalidated, turning at most one row back into a MoodRow.
 */
package app.aldebex.senior.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class MoodDao_Impl(
  __db: RoomDatabase,
) : MoodDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMoodRow: EntityInsertAdapter<MoodRow>
  init {
    this.__db = __db
    this.__insertAdapterOfMoodRow = object : EntityInsertAdapter<MoodRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `moods` (`id`,`mood`,`at`) VALUES (?,?,?)"

      // Parameter indexes start at 1 and must follow the column order in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: MoodRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mood)
        statement.bindLong(3, entity.at)
      }
    }
  }

  public override suspend fun insert(row: MoodRow): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfMoodRow.insert(_connection, row)
  }

  public override fun latest(): Flow<MoodRow?> {
    val _sql: String = "SELECT * FROM moods ORDER BY at DESC LIMIT 1"
    // false runs the query outside a transaction; the table list decides which writes trigger a
    // rerun.
    return createFlow(__db, false, arrayOf("moods")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looking up indexes by name throws if a column is missing instead of reading the wrong
        // one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MoodRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _result = MoodRow(_tmpId,_tmpMood,_tmpAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * MoodRow holds only String and Long columns, so no converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
