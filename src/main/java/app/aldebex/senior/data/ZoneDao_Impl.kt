package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class ZoneDao_Impl(
  __db: RoomDatabase,
) : ZoneDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfZoneRow: EntityUpsertAdapter<ZoneRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfZoneRow = EntityUpsertAdapter<ZoneRow>(object : EntityInsertAdapter<ZoneRow>() {
      protected override fun createQuery(): String = "INSERT INTO `zones` (`id`,`json`,`inside`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ZoneRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
        val _tmp: Int? = entity.inside?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp.toLong())
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ZoneRow>() {
      protected override fun createQuery(): String = "UPDATE `zones` SET `id` = ?,`json` = ?,`inside` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ZoneRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
        val _tmp: Int? = entity.inside?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp.toLong())
        }
        statement.bindText(4, entity.id)
      }
    })
  }

  public override suspend fun replace(rows: List<ZoneRow>): Unit = performInTransactionSuspending(__db) {
    super@ZoneDao_Impl.replace(rows)
  }

  public override suspend fun put(row: ZoneRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfZoneRow.upsert(_connection, row)
  }

  public override suspend fun all(): List<ZoneRow> {
    val _sql: String = "SELECT * FROM zones"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfInside: Int = getColumnIndexOrThrow(_stmt, "inside")
        val _result: MutableList<ZoneRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpInside: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfInside)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfInside).toInt()
          }
          _tmpInside = _tmp?.let { it != 0 }
          _result.add(ZoneRow(_tmpId, _tmpJson, _tmpInside))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM zones"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setInside(id: String, inside: Boolean?): Unit {
    val _sql: String = "UPDATE zones SET inside = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Int? = inside?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp.toLong())
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
