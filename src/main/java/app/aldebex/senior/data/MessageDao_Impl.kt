/*
 * Implements MessageDao against a RoomDatabase. Each call prepares SQL on a connection, binds
 * parameters by position and maps each result row back into a MessageRow by column name. Writes go
 * through performSuspending as a writable transaction, and one-shot reads go through it read-only.
 * The two observable queries go through createFlow, which reruns the query whenever
 * family_messages changes. Every prepared statement is closed in a finally block, whether mapping
 * succeeds or throws.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the database handle and one upsert adapter; each query method prepares a fresh
 * statement per call, so no per-query state survives between calls.
 */
@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
class MessageDao_Impl(
    __db: RoomDatabase,
) : MessageDao {
    private val __db: RoomDatabase

    /**
     * Built once in init and reused for every put; it carries both the insert and the update
     * statement text together with their binding.
     */
    private val __upsertAdapterOfMessageRow: EntityUpsertAdapter<MessageRow>
    init {
        this.__db = __db
        // The insert adapter is tried first; the update adapter below runs only when that insert
        // fails on a uniqueness conflict, which here means an existing id.
        this.__upsertAdapterOfMessageRow = EntityUpsertAdapter<MessageRow>(object :
                EntityInsertAdapter<MessageRow>() {
            // Column order here fixes the placeholder positions that bind fills: id 1, createdAt
            // 2, json 3, localPath 4, readAt 5.
            protected override fun createQuery(): String =
                "INSERT INTO `family_messages` (`id`,`createdAt`,`json`,`localPath`,`readAt`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.createdAt)
                statement.bindText(3, entity.json)
                val _tmpLocalPath: String? = entity.localPath
                // Nullable columns need an explicit bindNull; for example, a fresh message with no
                // media yet binds NULL at 4, which is exactly what missingMedia later selects on.
                if (_tmpLocalPath == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpLocalPath)
                }
                val _tmpReadAt: Long? = entity.readAt
                if (_tmpReadAt == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpReadAt)
                }
            }
        }, object : EntityDeleteOrUpdateAdapter<MessageRow>() {
            // Rewrites every column of the matching row from the incoming entity, id included; the
            // sixth placeholder is the WHERE key.
            protected override fun createQuery(): String =
                "UPDATE `family_messages` SET `id` = ?,`createdAt` = ?,`json` = ?,`localPath` = ?,`readAt` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.createdAt)
                statement.bindText(3, entity.json)
                val _tmpLocalPath: String? = entity.localPath
                if (_tmpLocalPath == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpLocalPath)
                }
                val _tmpReadAt: Long? = entity.readAt
                // A null readAt here overwrites a stored read time, unlike markRead, which never
                // clears one.
                if (_tmpReadAt == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpReadAt)
                }
                // Binds the entity's own id as the key, and since column 1 receives that same id,
                // the primary key of the matched row never changes.
                statement.bindText(6, entity.id)
            }
        })
    }

    /**
     * false, true selects a writable connection inside a transaction, so the insert attempt and
     * any fallback update commit or roll back together.
     */
    public override suspend fun put(row: MessageRow): Unit = performSuspending(__db, false, true) {
        _connection ->
        __upsertAdapterOfMessageRow.upsert(_connection, row)
    }

    public override fun all(): Flow<List<MessageRow>> {
        val _sql: String = "SELECT * FROM family_messages ORDER BY createdAt DESC"
        // Emits a new list each time family_messages is invalidated, so any put, setLocalPath or
        // markRead triggers a fresh query; a single SELECT runs without a transaction.
        return createFlow(__db, false, arrayOf("family_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Indices are looked up by name once per run, before stepping, so the mapping does
                // not rely on the table's physical column order; a missing column throws.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                // Rows arrive newest first per the ORDER BY; an empty table yields an empty list.
                val _result: MutableList<MessageRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    // isNull is checked first so that a NULL column becomes a Kotlin null instead
                    // of a value read through getText or getLong; this keeps localPath and readAt
                    // nullable.
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    // Arguments are positional and follow MessageRow's declared order: id,
                    // createdAt, json, localPath, readAt.
                    _item = MessageRow(_tmpId,_tmpCreatedAt,_tmpJson,_tmpLocalPath,_tmpReadAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even if a column lookup or a getter
                // throws midway.
                _stmt.close()
            }
        }
    }

    public override suspend fun get(id: String): MessageRow? {
        val _sql: String = "SELECT * FROM family_messages WHERE id = ?"
        // true, false selects a read-only connection without a transaction, which is enough for
        // one SELECT.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _result: MessageRow?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    _result = MessageRow(_tmpId,_tmpCreatedAt,_tmpJson,_tmpLocalPath,_tmpReadAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun observe(id: String): Flow<MessageRow?> {
        val _sql: String = "SELECT * FROM family_messages WHERE id = ?"
        // Same mapping as get, but wrapped in createFlow, so the observer receives the row again
        // after each change to family_messages, or null while no row has that id.
        return createFlow(__db, false, arrayOf("family_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _result: MessageRow?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    _result = MessageRow(_tmpId,_tmpCreatedAt,_tmpJson,_tmpLocalPath,_tmpReadAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun missingMedia(): List<MessageRow> {
        val _sql: String = "SELECT * FROM family_messages WHERE localPath IS NULL"
        // The query has no ORDER BY, so the rows come back in no set order; once setLocalPath
        // stores a path for an id, that row stops appearing here.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
                val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
                val _result: MutableList<MessageRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(_columnIndexOfLocalPath)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    }
                    val _tmpReadAt: Long?
                    if (_stmt.isNull(_columnIndexOfReadAt)) {
                        _tmpReadAt = null
                    } else {
                        _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
                    }
                    _item = MessageRow(_tmpId,_tmpCreatedAt,_tmpJson,_tmpLocalPath,_tmpReadAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The UPDATE does not check that the row exists: an unknown id changes zero rows and the call
     * returns normally.
     */
    public override suspend fun setLocalPath(id: String, path: String): Unit {
        val _sql: String = "UPDATE family_messages SET localPath = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Parameter order follows the SQL text: path fills the SET placeholder at 1, and
                // id fills the WHERE placeholder at 2.
                _stmt.bindText(_argIndex, path)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                // One step runs the UPDATE to completion; it yields no rows, so its result is not
                // used.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The readAt IS NULL guard makes repeat calls harmless: markRead(x, 100) followed by
     * markRead(x, 200) leaves readAt at 100, because the second UPDATE matches no row.
     */
    public override suspend fun markRead(id: String, at: Long): Unit {
        val _sql: String = "UPDATE family_messages SET readAt = ? WHERE id = ? AND readAt IS NULL"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // at is bound as a long at position 1, before id at 2, matching the order of the
                // placeholders in the SQL.
                _stmt.bindLong(_argIndex, at)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every MessageRow field is a String or a Long, or a nullable form of one,
         * and binds directly without a converter.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
