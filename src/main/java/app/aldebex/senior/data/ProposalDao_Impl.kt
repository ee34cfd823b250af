/*
 * Stores and reads proposal rows in the SQLite table `proposals` through Room's connection API.
 * Every write goes through one upsert adapter: it first tries an insert, and if that id already
 * exists it updates all columns of the existing row. One-shot reads run on a read-only connection
 * through performSuspending. Observing reads use createFlow bound to the `proposals` table, so
 * they run the query again and emit a fresh result whenever that table is written. Each read
 * prepares a statement, finds the column positions, maps each result row to a ProposalRow or
 * ProposalSummary, and closes the statement in a finally block. Apart from the database and this
 * adapter, nothing is shared between calls, and no call order is required.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:discouraged-comment-location")
internal class ProposalDao_Impl(
    private val __db: RoomDatabase,
) : ProposalDao {
    /**
     * Built once in init and reused by every put. It pairs an insert adapter with an update
     * adapter, so saving a row whose id already exists replaces its values instead of failing on
     * the key conflict.
     */
    private val upsertAdapter: EntityUpsertAdapter<ProposalRow>

    init {
        this.upsertAdapter =
            EntityUpsertAdapter<ProposalRow>(
                object : EntityInsertAdapter<ProposalRow>() {
                    // The insert tries all seven columns. A key conflict on `id` makes the upsert
                    // adapter fall back to the UPDATE statement below.
                    protected override fun createQuery(): String = "INSERT INTO `proposals` (`id`,`json`,`localState`,`receivedAt`,`decidedAt`,`reason`,`summary`) VALUES (?,?,?,?,?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: ProposalRow,
                    ) {
                        // Placeholders are 1-based and follow the column list in the INSERT
                        // exactly. Reordering either the columns or these binds would store values
                        // in the wrong columns.
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.json)
                        statement.bindText(3, entity.localState)
                        statement.bindLong(4, entity.receivedAt)
                        // The nullable fields (decidedAt, reason, summary) are copied to a local
                        // first, so one value is both null-checked and bound. A null becomes SQL
                        // NULL through bindNull, not a default value.
                        val _tmpDecidedAt: Long? = entity.decidedAt
                        if (_tmpDecidedAt == null) {
                            statement.bindNull(5)
                        } else {
                            statement.bindLong(5, _tmpDecidedAt)
                        }
                        val _tmpReason: String? = entity.reason
                        if (_tmpReason == null) {
                            statement.bindNull(6)
                        } else {
                            statement.bindText(6, _tmpReason)
                        }
                        val _tmpSummary: String? = entity.summary
                        if (_tmpSummary == null) {
                            statement.bindNull(7)
                        } else {
                            statement.bindText(7, _tmpSummary)
                        }
                    }
                },
                object : EntityDeleteOrUpdateAdapter<ProposalRow>() {
                    // This statement rewrites every column, id included, for the row matched in
                    // the WHERE clause. For example, putting a row with id "p1" that is already
                    // stored overwrites json, localState, receivedAt and the three nullable fields
                    // with the new values.
                    protected override fun createQuery(): String = "UPDATE `proposals` SET `id` = ?,`json` = ?,`localState` = ?,`receivedAt` = ?,`decidedAt` = ?,`reason` = ?,`summary` = ? WHERE `id` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: ProposalRow,
                    ) {
                        // Positions 1 to 7 match the SET list in order. The id is bound a second
                        // time at 8 to feed the WHERE clause.
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.json)
                        statement.bindText(3, entity.localState)
                        statement.bindLong(4, entity.receivedAt)
                        val _tmpDecidedAt: Long? = entity.decidedAt
                        if (_tmpDecidedAt == null) {
                            statement.bindNull(5)
                        } else {
                            statement.bindLong(5, _tmpDecidedAt)
                        }
                        val _tmpReason: String? = entity.reason
                        if (_tmpReason == null) {
                            statement.bindNull(6)
                        } else {
                            statement.bindText(6, _tmpReason)
                        }
                        val _tmpSummary: String? = entity.summary
                        if (_tmpSummary == null) {
                            statement.bindNull(7)
                        } else {
                            statement.bindText(7, _tmpSummary)
                        }
                        // Binding the same id that was set at position 1 keeps the update pointed
                        // at the row with that key. For a row with id "p1", both placeholder 1 and
                        // placeholder 8 receive "p1".
                        statement.bindText(8, entity.id)
                    }
                },
            )
    }

    /**
     * Saves one row through the upsert adapter inside a write transaction. The insert attempt and
     * any fallback update therefore commit or roll back together.
     */
    override suspend fun put(row: ProposalRow) {
        performSuspending(
            db = __db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection: SQLiteConnection ->
            this@ProposalDao_Impl.upsertAdapter.upsert(_connection, row)
        }
    }

    /**
     * Looks up one proposal by id. It returns null when no row matches, and the first row when one
     * does; the id is the conflict key for the upsert, so at most one row can match.
     */
    override suspend fun get(id: String): ProposalRow? {
        val _sql: String = "SELECT * FROM proposals WHERE id = ?"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the prepared statement on every path, including when a
            // column lookup or a read throws.
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                // Column positions are looked up by name because the query uses `SELECT *`.
                // getColumnIndexOrThrow throws if the table lacks one of these columns, so a
                // schema mismatch fails here rather than reading the wrong data.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
                val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                // The statement is stepped only once: a row found becomes the result, and no row
                // gives null.
                val _result: ProposalRow?
                if (_stmt.step()) {
                    val _tmpId: String
                    // id, json and localState are read without a null check, so they are read as
                    // non-null text. receivedAt is read with getLong without a null check.
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalState: String
                    _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
                    // isNull is checked before getLong, so a NULL decidedAt comes back as Kotlin
                    // null rather than a number. reason and summary below follow the same rule.
                    val _tmpDecidedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDecidedAt)) {
                        _tmpDecidedAt = null
                    } else {
                        _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
                    }
                    val _tmpReason: String?
                    if (_stmt.isNull(_columnIndexOfReason)) {
                        _tmpReason = null
                    } else {
                        _tmpReason = _stmt.getText(_columnIndexOfReason)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    _result =
                        ProposalRow(_tmpId, _tmpJson, _tmpLocalState, _tmpReceivedAt, _tmpDecidedAt, _tmpReason, _tmpSummary)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the full list of proposals still in state AWAITING_SENIOR, and emits it again whenever
     * the `proposals` table changes. Rows that leave that state drop out of the next emission.
     */
    override fun awaiting(): Flow<List<ProposalRow>> {
        // The state is written as a literal in the SQL, so it must match the exact text stored in
        // localState. ORDER BY receivedAt gives ascending order: rows received at 300, 100 and 200
        // are emitted as 100, 200, 300.
        val _sql: String = "SELECT * FROM proposals WHERE localState = 'AWAITING_SENIOR' ORDER BY receivedAt"
        // The table name array tells createFlow which table to watch. The false argument runs each
        // query outside a transaction.
        return createFlow(__db, false, arrayOf("proposals")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
                val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _result: MutableList<ProposalRow> = mutableListOf()
                // Every matching row is mapped and appended in query order. If no row matches, the
                // result is an empty list, not null.
                while (_stmt.step()) {
                    val _item: ProposalRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalState: String
                    _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
                    val _tmpDecidedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDecidedAt)) {
                        _tmpDecidedAt = null
                    } else {
                        _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
                    }
                    val _tmpReason: String?
                    if (_stmt.isNull(_columnIndexOfReason)) {
                        _tmpReason = null
                    } else {
                        _tmpReason = _stmt.getText(_columnIndexOfReason)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    _item =
                        ProposalRow(_tmpId, _tmpJson, _tmpLocalState, _tmpReceivedAt, _tmpDecidedAt, _tmpReason, _tmpSummary)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query as awaiting, once, and returns the current list without observing later
     * changes. It suits callers that need a snapshot inside a suspend function.
     */
    override suspend fun awaitingNow(): List<ProposalRow> {
        val _sql: String = "SELECT * FROM proposals WHERE localState = 'AWAITING_SENIOR' ORDER BY receivedAt"
        return performSuspending(
            db = __db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
                val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _result: MutableList<ProposalRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ProposalRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalState: String
                    _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
                    val _tmpDecidedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDecidedAt)) {
                        _tmpDecidedAt = null
                    } else {
                        _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
                    }
                    val _tmpReason: String?
                    if (_stmt.isNull(_columnIndexOfReason)) {
                        _tmpReason = null
                    } else {
                        _tmpReason = _stmt.getText(_columnIndexOfReason)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    _item =
                        ProposalRow(_tmpId, _tmpJson, _tmpLocalState, _tmpReceivedAt, _tmpDecidedAt, _tmpReason, _tmpSummary)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes a single proposal by id. It emits the current row, or null when none exists, and
     * emits again after writes to `proposals`. A deleted row therefore shows up as a null
     * emission.
     */
    override fun observe(id: String): Flow<ProposalRow?> {
        val _sql: String = "SELECT * FROM proposals WHERE id = ?"
        return createFlow(__db, false, arrayOf("proposals")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The id is bound at position 1 to the only placeholder, before the query is
                // stepped.
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfLocalState: Int = getColumnIndexOrThrow(_stmt, "localState")
                val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
                val _columnIndexOfDecidedAt: Int = getColumnIndexOrThrow(_stmt, "decidedAt")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
                val _result: ProposalRow?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpLocalState: String
                    _tmpLocalState = _stmt.getText(_columnIndexOfLocalState)
                    val _tmpReceivedAt: Long
                    _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
                    val _tmpDecidedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDecidedAt)) {
                        _tmpDecidedAt = null
                    } else {
                        _tmpDecidedAt = _stmt.getLong(_columnIndexOfDecidedAt)
                    }
                    val _tmpReason: String?
                    if (_stmt.isNull(_columnIndexOfReason)) {
                        _tmpReason = null
                    } else {
                        _tmpReason = _stmt.getText(_columnIndexOfReason)
                    }
                    val _tmpSummary: String?
                    if (_stmt.isNull(_columnIndexOfSummary)) {
                        _tmpSummary = null
                    } else {
                        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    }
                    _result =
                        ProposalRow(_tmpId, _tmpJson, _tmpLocalState, _tmpReceivedAt, _tmpDecidedAt, _tmpReason, _tmpSummary)
                } else {
                    // A missing id yields null in the flow rather than an error, so collectors
                    // must handle the absent case.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits an id and summary pair for each proposal that has a summary, and emits again after
     * changes to `proposals`. Rows whose summary is NULL are left out.
     */
    override fun summaries(): Flow<List<ProposalSummary>> {
        // The IS NOT NULL filter is what allows the summary column to be read below as non-null
        // text without an isNull check.
        val _sql: String = "SELECT id, summary FROM proposals WHERE summary IS NOT NULL"
        return createFlow(__db, false, arrayOf("proposals")) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // These positions are fixed at 0 and 1 because the SELECT names exactly id and
                // then summary. Changing the column order in the query requires changing these
                // indices as well.
                val _columnIndexOfId: Int = 0
                val _columnIndexOfSummary: Int = 1
                val _result: MutableList<ProposalSummary> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ProposalSummary
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSummary: String
                    _tmpSummary = _stmt.getText(_columnIndexOfSummary)
                    _item = ProposalSummary(_tmpId, _tmpSummary)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column here maps directly to String or Long, so no
         * type converter classes are needed for this DAO.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
