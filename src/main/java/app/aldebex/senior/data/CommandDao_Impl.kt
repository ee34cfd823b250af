/*
 * Stores command rows in the commands table on top of Room. put writes a whole row, get looks one
 * up by id, setState rewrites only localState, and prompts and promptsNow list the rows whose
 * localState is PROMPT, oldest receivedAt first. Each call prepares a statement on a connection
 * borrowed from the shared db and closes it in a finally block. Writes from put or setState make
 * the prompts flow query again, because that flow watches the commands table.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CommandDao_Impl(
  db: RoomDatabase,
) : CommandDao {
  /**
   * Every query borrows its connection from this database; it is set once in init.
   */
  private val db: RoomDatabase

  /**
   * Tries the insert first and, if that id already exists, runs the update instead, so put both
   * creates and replaces a row.
   */
  private val upsertAdapterOfCommandRow: EntityUpsertAdapter<CommandRow>

  init {
    this.db = db
    this.upsertAdapterOfCommandRow = EntityUpsertAdapter<CommandRow>(object : EntityInsertAdapter<CommandRow>() {
      protected override fun createQuery(): String = "INSERT INTO `commands` (`id`,`type`,`json`,`localState`,`receivedAt`) VALUES (?,?,?,?,?)"

      // Bind indexes follow the INSERT column order: 1 id, 2 type, 3 json, 4 localState, 5
      // receivedAt.
      protected override fun bind(statement: SQLiteStatement, entity: CommandRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.json)
        statement.bindText(4, entity.localState)
        statement.bindLong(5, entity.receivedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<CommandRow>() {
      protected override fun createQuery(): String = "UPDATE `commands` SET `id` = ?,`type` = ?,`json` = ?,`localState` = ?,`receivedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CommandRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.json)
        statement.bindText(4, entity.localState)
        statement.bindLong(5, entity.receivedAt)
        // The id is bound twice, as the new value at 1 and in the WHERE clause at 6, so the row
        // keeps its key.
        statement.bindText(6, entity.id)
      }
    })
  }

  /**
   * Runs as a write inside a transaction; putting two rows with the same id leaves one row holding
   * the second row's values.
   */
  public override suspend fun put(row: CommandRow): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapterOfCommandRow.upsert(_connection, row)
  }

  public override suspend fun `get`(id: String): CommandRow? {
    val _sql: String = "SELECT * FROM commands WHERE id = ?"
    // The read is read-only and runs without a transaction. Because id is the primary key, at most
    // one row matches, and null comes back when none does.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name because SELECT * takes its order from the table;
        // a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: CommandRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpLocalState: String
          _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _result = CommandRow(_tmpId,_tmpType,_tmpJson,_tmpLocalState,_tmpReceivedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun prompts(): Flow<List<CommandRow>> {
    // The literal 'PROMPT' must match CommandLocalState.PROMPT. Rows with equal receivedAt come
    // back in no fixed order.
    val _sql: String = "SELECT * FROM commands WHERE localState = 'PROMPT' ORDER BY receivedAt"
    // Watches the commands table and reruns the query after each change to it, emitting a fresh
    // list, which may be empty.
    return createFlow(db, false, arrayOf("commands")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: MutableList<CommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommandRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpLocalState: String
          _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _item = CommandRow(_tmpId,_tmpType,_tmpJson,_tmpLocalState,_tmpReceivedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as prompts but reads it once, for callers that need the current list
   * without collecting a flow.
   */
  public override suspend fun promptsNow(): List<CommandRow> {
    val _sql: String = "SELECT * FROM commands WHERE localState = 'PROMPT' ORDER BY receivedAt"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _result: MutableList<CommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommandRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpLocalState: String
          _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          _item = CommandRow(_tmpId,_tmpType,_tmpJson,_tmpLocalState,_tmpReceivedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setState(id: String, state: String): Unit {
    // Only localState changes, and json and receivedAt stay as they were. The state string is
    // stored as given. An id with no row updates nothing and raises no error.
    val _sql: String = "UPDATE commands SET localState = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // An UPDATE yields no row, so step is called only to execute the statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is a plain String or Long that SQLite stores directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
