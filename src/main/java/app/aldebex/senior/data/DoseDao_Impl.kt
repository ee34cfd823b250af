package app.aldebex.senior.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class DoseDao_Impl(
  __db: RoomDatabase,
) : DoseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDoseLogRow: EntityInsertAdapter<DoseLogRow>
  init {
    this.__db = __db
    this.__insertAdapterOfDoseLogRow = object : EntityInsertAdapter<DoseLogRow>() {
      // A plain INSERT: every logged event has a fresh id, so a clash is an error, not an update.
      protected override fun createQuery(): String =
          "INSERT INTO `dose_logs` (`id`,`planId`,`planName`,`dueAt`,`state`,`loggedAt`,`source`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DoseLogRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.planId)
        statement.bindText(3, entity.planName)
        statement.bindLong(4, entity.dueAt)
        statement.bindText(5, entity.state)
        statement.bindLong(6, entity.loggedAt)
        statement.bindText(7, entity.source)
      }
    }
  }

  public override suspend fun insert(row: DoseLogRow): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfDoseLogRow.insert(_connection, row)
  }

  public override suspend fun forOccurrence(planId: String, dueAt: Long): List<DoseLogRow> {
    // Served by the (planId, dueAt) index; events of one occurrence come in the order logged.
    val _sql: String = "SELECT * FROM dose_logs WHERE planId = ? AND dueAt = ? ORDER BY loggedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, planId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, dueAt)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPlanId: Int = getColumnIndexOrThrow(_stmt, "planId")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "planName")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLoggedAt: Int = getColumnIndexOrThrow(_stmt, "loggedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<DoseLogRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLogRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPlanId: String
          _tmpPlanId = _stmt.getText(_columnIndexOfPlanId)
          val _tmpPlanName: String
          _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLoggedAt: Long
          _tmpLoggedAt = _stmt.getLong(_columnIndexOfLoggedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = DoseLogRow(_tmpId,_tmpPlanId,_tmpPlanName,_tmpDueAt,_tmpState,_tmpLoggedAt,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun between(from: Long, to: Long): Flow<List<DoseLogRow>> {
    // The window is half-open, so a day window [start, start + 24 h) never takes the next
    // day's midnight dose.
    val _sql: String = "SELECT * FROM dose_logs WHERE dueAt >= ? AND dueAt < ? ORDER BY dueAt, loggedAt"
    return createFlow(__db, false, arrayOf("dose_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPlanId: Int = getColumnIndexOrThrow(_stmt, "planId")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "planName")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLoggedAt: Int = getColumnIndexOrThrow(_stmt, "loggedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<DoseLogRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLogRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPlanId: String
          _tmpPlanId = _stmt.getText(_columnIndexOfPlanId)
          val _tmpPlanName: String
          _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLoggedAt: Long
          _tmpLoggedAt = _stmt.getLong(_columnIndexOfLoggedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = DoseLogRow(_tmpId,_tmpPlanId,_tmpPlanName,_tmpDueAt,_tmpState,_tmpLoggedAt,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun betweenNow(from: Long, to: Long): List<DoseLogRow> {
    val _sql: String = "SELECT * FROM dose_logs WHERE dueAt >= ? AND dueAt < ? ORDER BY dueAt, loggedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPlanId: Int = getColumnIndexOrThrow(_stmt, "planId")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "planName")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLoggedAt: Int = getColumnIndexOrThrow(_stmt, "loggedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<DoseLogRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseLogRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPlanId: String
          _tmpPlanId = _stmt.getText(_columnIndexOfPlanId)
          val _tmpPlanName: String
          _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLoggedAt: Long
          _tmpLoggedAt = _stmt.getLong(_columnIndexOfLoggedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = DoseLogRow(_tmpId,_tmpPlanId,_tmpPlanName,_tmpDueAt,_tmpState,_tmpLoggedAt,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM dose_logs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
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
