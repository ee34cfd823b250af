/*
 * Implements AlertDao over the alert_state table. Each call runs through performSuspending: reads
 * are read-only, and writes run inside a transaction. put goes through an upsert adapter built
 * once in init. get, openSince and prune each prepare their own statement, bind their argument,
 * map columns by name, and close the statement in a finally block.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class AlertDao_Impl(
  __db: RoomDatabase,
) : AlertDao {
  private val __db: RoomDatabase

  /**
   * The upsert adapter tries the INSERT first. If that hits a primary-key conflict, it falls back
   * to the UPDATE matched on the same key, so an existing row is overwritten in place.
   */
  private val __upsertAdapterOfAlertStateRow: EntityUpsertAdapter<AlertStateRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfAlertStateRow = EntityUpsertAdapter<AlertStateRow>(object :
        EntityInsertAdapter<AlertStateRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `alert_state` (`key`,`kind`,`itemId`,`dueAt`,`attempts`,`answered`,`lastFiredAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlertStateRow) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.itemId)
        statement.bindLong(4, entity.dueAt)
        statement.bindLong(5, entity.attempts.toLong())
        // answered is stored as the integer 1 or 0, which is what the answered = 0 filter in
        // openSince relies on.
        val _tmp: Int = if (entity.answered) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.lastFiredAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<AlertStateRow>() {
      protected override fun createQuery(): String =
          "UPDATE `alert_state` SET `key` = ?,`kind` = ?,`itemId` = ?,`dueAt` = ?,`attempts` = ?,`answered` = ?,`lastFiredAt` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AlertStateRow) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.itemId)
        statement.bindLong(4, entity.dueAt)
        statement.bindLong(5, entity.attempts.toLong())
        val _tmp: Int = if (entity.answered) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.lastFiredAt)
        // The eighth placeholder is the WHERE key. Because the same key is also written to the key
        // column, an update never changes which key a row has.
        statement.bindText(8, entity.key)
      }
    })
  }

  /**
   * put is a write inside a transaction. A new key inserts a row, while an existing key overwrites
   * all seven columns; for example, attempts 1 becomes 2 when the caller passes a row with
   * attempts 2.
   */
  public override suspend fun put(row: AlertStateRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfAlertStateRow.upsert(_connection, row)
  }

  /**
   * get returns null when no row has this key. Only one step is taken, since key is the primary
   * key and at most one row can match.
   */
  public override suspend fun get(key: String): AlertStateRow? {
    val _sql: String = "SELECT * FROM alert_state WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfLastFiredAt: Int = getColumnIndexOrThrow(_stmt, "lastFiredAt")
        val _result: AlertStateRow?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpAttempts: Int
          // attempts is read as a Long and narrowed to Int, the type it was bound from in put.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpAnswered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAnswered).toInt()
          // Any nonzero stored value reads as answered.
          _tmpAnswered = _tmp != 0
          val _tmpLastFiredAt: Long
          _tmpLastFiredAt = _stmt.getLong(_columnIndexOfLastFiredAt)
          _result = AlertStateRow(_tmpKey,_tmpKind,_tmpItemId,_tmpDueAt,_tmpAttempts,_tmpAnswered,_tmpLastFiredAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * openSince returns rows that have fired at least once (lastFiredAt above 0) and are still
   * unanswered, with dueAt at or after since. With since 1000, a row with dueAt 1000, lastFiredAt
   * 1200 and answered 0 is included. A row with dueAt 999, or one with lastFiredAt 0, is left out.
   * If nothing matches, the list is empty.
   */
  public override suspend fun openSince(since: Long): List<AlertStateRow> {
    val _sql: String = "SELECT * FROM alert_state WHERE answered = 0 AND lastFiredAt > 0 AND dueAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _columnIndexOfLastFiredAt: Int = getColumnIndexOrThrow(_stmt, "lastFiredAt")
        val _result: MutableList<AlertStateRow> = mutableListOf()
        // Each step yields one matching row. The query has no ORDER BY, so the list order is not
        // fixed by this code.
        while (_stmt.step()) {
          val _item: AlertStateRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpAnswered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _tmpAnswered = _tmp != 0
          val _tmpLastFiredAt: Long
          _tmpLastFiredAt = _stmt.getLong(_columnIndexOfLastFiredAt)
          _item =
              AlertStateRow(_tmpKey,_tmpKind,_tmpItemId,_tmpDueAt,_tmpAttempts,_tmpAnswered,_tmpLastFiredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * prune deletes rows whose dueAt is strictly below before. A row with dueAt equal to before is
   * kept. No count of deleted rows is returned.
   */
  public override suspend fun prune(before: Long) {
    val _sql: String = "DELETE FROM alert_state WHERE dueAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        // A single step executes the DELETE, and its boolean result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are required, because every column maps to text or an integer, and answered
   * is converted inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
