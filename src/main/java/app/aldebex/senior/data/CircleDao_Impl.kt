package app.aldebex.senior.data

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class CircleDao_Impl(
  __db: RoomDatabase,
) : CircleDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfLinkRow: EntityUpsertAdapter<LinkRow>

  private val __upsertAdapterOfActivityRow: EntityUpsertAdapter<ActivityRow>
  init {
    this.__db = __db
    // Each upsert tries the INSERT first and runs the UPDATE only on a primary key clash.
    this.__upsertAdapterOfLinkRow = EntityUpsertAdapter<LinkRow>(LinkInsertAdapter(),
        LinkUpdateAdapter())
    this.__upsertAdapterOfActivityRow = EntityUpsertAdapter<ActivityRow>(ActivityInsertAdapter(),
        ActivityUpdateAdapter())
  }

  public override suspend fun replaceLinks(rows: List<LinkRow>): Unit =
      performInTransactionSuspending(__db) {
    super@CircleDao_Impl.replaceLinks(rows)
  }

  public override suspend fun putLink(row: LinkRow): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfLinkRow.upsert(_connection, row)
  }

  public override suspend fun putActivity(row: ActivityRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfActivityRow.upsert(_connection, row)
  }

  public override fun links(): Flow<List<LinkRow>> {
    val _sql: String = "SELECT * FROM links ORDER BY rowid"
    return createFlow(__db, false, arrayOf("links")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMemberId: Int = getColumnIndexOrThrow(_stmt, "memberId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LinkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMemberId: String
          _tmpMemberId = _stmt.getText(_columnIndexOfMemberId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = LinkRow(_tmpId,_tmpStatus,_tmpMemberId,_tmpJson,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun linksNow(): List<LinkRow> {
    val _sql: String = "SELECT * FROM links ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMemberId: Int = getColumnIndexOrThrow(_stmt, "memberId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LinkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMemberId: String
          _tmpMemberId = _stmt.getText(_columnIndexOfMemberId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = LinkRow(_tmpId,_tmpStatus,_tmpMemberId,_tmpJson,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun link(id: String): LinkRow? {
    val _sql: String = "SELECT * FROM links WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMemberId: Int = getColumnIndexOrThrow(_stmt, "memberId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: LinkRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpMemberId: String
          _tmpMemberId = _stmt.getText(_columnIndexOfMemberId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = LinkRow(_tmpId,_tmpStatus,_tmpMemberId,_tmpJson,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLinks() {
    val _sql: String = "DELETE FROM links"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun activity(): Flow<List<ActivityRow>> {
    // Served by index_activity_at; newest first.
    val _sql: String = "SELECT * FROM activity ORDER BY at DESC"
    return createFlow(__db, false, arrayOf("activity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<ActivityRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivityRow
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = ActivityRow(_tmpKey,_tmpAt,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
