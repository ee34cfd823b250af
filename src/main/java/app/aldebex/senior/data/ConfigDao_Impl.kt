/*
 * Implements ConfigDao on a RoomDatabase by mapping each method to SQL on five tables: blueprints,
 * contacts, reminders, medications and config_meta. Writes go through insert or upsert adapters
 * built once in init, or through prepared UPDATE and DELETE statements. Each write runs on a
 * writable connection inside a transaction. Most reads come in pairs: a Flow that re-runs its
 * query whenever its table is written, and a one-shot suspend "Now" variant that reads once on a
 * read-only connection. Rows are rebuilt field by field from columns located by name, and the meta
 * reads and meta UPDATE statements target only the config_meta row with id 0.
 */
package app.aldebex.senior.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds one adapter per entity type, created in init and reused by every write call. The database
 * passed in supplies every connection used for reads and writes.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ConfigDao_Impl(
  __db: RoomDatabase,
) : ConfigDao {
  /**
   * Source of every connection used below; createFlow also uses it to learn when the watched
   * tables change.
   */
  private val __db: RoomDatabase

  /**
   * Writes a BlueprintRow with INSERT OR REPLACE, so a row that conflicts with an existing key or
   * unique constraint replaces the old row instead of failing the write.
   */
  private val __insertAdapterOfBlueprintRow: EntityInsertAdapter<BlueprintRow>

  /**
   * Same REPLACE behaviour for contacts: writing a row whose key already exists overwrites the
   * stored contact, including its sortOrder and photoPath.
   */
  private val __insertAdapterOfContactRow: EntityInsertAdapter<ContactRow>

  /**
   * REPLACE insert for reminders, which carry only an id and a json column.
   */
  private val __insertAdapterOfReminderRow: EntityInsertAdapter<ReminderRow>

  /**
   * REPLACE insert for medications; photoPath is bound as NULL when the row has none.
   */
  private val __insertAdapterOfMedicationRow: EntityInsertAdapter<MedicationRow>

  /**
   * Upsert: tries a plain INSERT first and, on a uniqueness conflict, falls back to the UPDATE
   * keyed on id, so an existing meta row is updated in place rather than deleted and reinserted.
   */
  private val __upsertAdapterOfConfigMetaRow: EntityUpsertAdapter<ConfigMetaRow>
  init {
    this.__db = __db
    this.__insertAdapterOfBlueprintRow = object : EntityInsertAdapter<BlueprintRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `blueprints` (`version`,`json`,`createdAt`) VALUES (?,?,?)"

      // Parameters are 1-based and follow the column order in createQuery; the Int version is
      // widened to Long because integer columns are bound through bindLong.
      protected override fun bind(statement: SQLiteStatement, entity: BlueprintRow) {
        statement.bindLong(1, entity.version.toLong())
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.createdAt)
      }
    }
    this.__insertAdapterOfContactRow = object : EntityInsertAdapter<ContactRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`id`,`sortOrder`,`json`,`photoPath`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactRow) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.sortOrder.toLong())
        statement.bindText(3, entity.json)
        // photoPath is nullable, so null is bound as SQL NULL rather than as text; reads below
        // turn that NULL back into null.
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPhotoPath)
        }
      }
    }
    this.__insertAdapterOfReminderRow = object : EntityInsertAdapter<ReminderRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `reminders` (`id`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReminderRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
      }
    }
    this.__insertAdapterOfMedicationRow = object : EntityInsertAdapter<MedicationRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `medications` (`id`,`json`,`photoPath`) VALUES (?,?,?)"

      // Three parameters in column order: id, json, then photoPath, which becomes SQL NULL when
      // absent.
      protected override fun bind(statement: SQLiteStatement, entity: MedicationRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPhotoPath)
        }
      }
    }
    // The insert half binds five columns. The update half binds the same five plus id again for
    // the WHERE clause, so a row with id 3 runs SET id = 3 ... WHERE id = 3 and stays on its own
    // key.
    this.__upsertAdapterOfConfigMetaRow = EntityUpsertAdapter<ConfigMetaRow>(object : EntityInsertAdapter<ConfigMetaRow>() {
      protected override fun createQuery(): String = "INSERT INTO `config_meta` (`id`,`version`,`prefsJson`,`updatedAt`,`serverVersion`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConfigMetaRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.version.toLong())
        statement.bindText(3, entity.prefsJson)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.serverVersion.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<ConfigMetaRow>() {
      protected override fun createQuery(): String = "UPDATE `config_meta` SET `id` = ?,`version` = ?,`prefsJson` = ?,`updatedAt` = ?,`serverVersion` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConfigMetaRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.version.toLong())
        statement.bindText(3, entity.prefsJson)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.serverVersion.toLong())
        // The sixth placeholder is the WHERE key; it reuses entity.id, so the UPDATE matches the
        // row being written.
        statement.bindLong(6, entity.id.toLong())
      }
    })
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction; the adapter runs
   * a single REPLACE on it.
   */
  public override suspend fun putBlueprint(row: BlueprintRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBlueprintRow.insert(_connection, row)
  }

  /**
   * The whole list is written inside one transaction, so if any row throws, none of the batch is
   * kept; an empty list writes nothing.
   */
  public override suspend fun putContacts(rows: List<ContactRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactRow.insert(_connection, rows)
  }

  /**
   * Batch REPLACE of reminders in one transaction; a duplicate id in the list leaves the later row
   * stored.
   */
  public override suspend fun putReminders(rows: List<ReminderRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReminderRow.insert(_connection, rows)
  }

  /**
   * Batch REPLACE of medications in one transaction, with the same all-or-nothing outcome on
   * failure.
   */
  public override suspend fun putMedications(rows: List<MedicationRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMedicationRow.insert(_connection, rows)
  }

  // Runs the interface's default replaceAll inside one transaction.
  public override suspend fun replaceAll(
    contacts: List<ContactRow>,
    reminders: List<ReminderRow>,
    medications: List<MedicationRow>,
    meta: ConfigMetaRow,
    blueprint: BlueprintRow?,
  ): Unit = performInTransactionSuspending(__db) {
    // The interface's own body runs inside this transaction, so its DAO calls join it. An
    // exception anywhere rolls back every write made so far in the call.
    super@ConfigDao_Impl.replaceAll(contacts, reminders, medications, meta, blueprint)
  }

  /**
   * Upsert on a write connection. For example, the first call with id 0 inserts the row and a
   * later call with id 0 updates it.
   */
  public override suspend fun putMeta(meta: ConfigMetaRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConfigMetaRow.upsert(_connection, meta)
  }

  /**
   * Emits the full contact list and re-runs the query each time the contacts table is written;
   * false means each read is a plain query outside a transaction.
   */
  public override fun contacts(): Flow<List<ContactRow>> {
    // Ties on sortOrder are broken by id, so contacts "b" and "a", both at sortOrder 1, always
    // come out as "a" then "b".
    val _sql: String = "SELECT * FROM contacts ORDER BY sortOrder, id"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * fixes no order in code; a missing column
        // throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _result: MutableList<ContactRow> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: ContactRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSortOrder: Int
          // The stored integer is read as Long and narrowed to Int to fit ContactRow.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          _item = ContactRow(_tmpId,_tmpSortOrder,_tmpJson,_tmpPhotoPath)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on every exit path, so the statement is released even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as contacts(), but read once: true, false asks for a read-only
   * connection without a transaction, and the call suspends until the list is built.
   */
  public override suspend fun contactsNow(): List<ContactRow> {
    val _sql: String = "SELECT * FROM contacts ORDER BY sortOrder, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _result: MutableList<ContactRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          _item = ContactRow(_tmpId,_tmpSortOrder,_tmpJson,_tmpPhotoPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun reminders(): Flow<List<ReminderRow>> {
    // No ORDER BY, so callers get rows in whatever order SQLite returns them and should not rely
    // on it.
    val _sql: String = "SELECT * FROM reminders"
    // Re-emits whenever the reminders table is written, for example after clearReminders or
    // putReminders.
    return createFlow(__db, false, arrayOf("reminders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<ReminderRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReminderRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = ReminderRow(_tmpId,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of all reminders, mapped the same way as the flow above.
   */
  public override suspend fun remindersNow(): List<ReminderRow> {
    val _sql: String = "SELECT * FROM reminders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<ReminderRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReminderRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = ReminderRow(_tmpId,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun medications(): Flow<List<MedicationRow>> {
    // Unordered like reminders; each row carries a nullable photoPath.
    val _sql: String = "SELECT * FROM medications"
    // Watches only the medications table, so writes to other tables do not trigger a new emission.
    return createFlow(__db, false, arrayOf("medications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _result: MutableList<MedicationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          _item = MedicationRow(_tmpId,_tmpJson,_tmpPhotoPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of all medications on a read-only connection.
   */
  public override suspend fun medicationsNow(): List<MedicationRow> {
    val _sql: String = "SELECT * FROM medications"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _result: MutableList<MedicationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          _item = MedicationRow(_tmpId,_tmpJson,_tmpPhotoPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun meta(): Flow<ConfigMetaRow?> {
    // Only the id 0 row is read, so meta rows written through putMeta under any other id never
    // appear here.
    val _sql: String = "SELECT * FROM config_meta WHERE id = 0"
    return createFlow(__db, false, arrayOf("config_meta")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPrefsJson: Int = getColumnIndexOrThrow(_stmt, "prefsJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_stmt, "serverVersion")
        val _result: ConfigMetaRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpPrefsJson: String
          _tmpPrefsJson = _stmt.getText(_columnIndexOfPrefsJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerVersion: Int
          // serverVersion is narrowed from Long to Int in the same way as version.
          _tmpServerVersion = _stmt.getLong(_columnIndexOfServerVersion).toInt()
          _result = ConfigMetaRow(_tmpId,_tmpVersion,_tmpPrefsJson,_tmpUpdatedAt,_tmpServerVersion)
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
   * One-shot form of meta(); it returns null until a row with id 0 has been written.
   */
  public override suspend fun metaNow(): ConfigMetaRow? {
    val _sql: String = "SELECT * FROM config_meta WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPrefsJson: Int = getColumnIndexOrThrow(_stmt, "prefsJson")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfServerVersion: Int = getColumnIndexOrThrow(_stmt, "serverVersion")
        val _result: ConfigMetaRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpPrefsJson: String
          _tmpPrefsJson = _stmt.getText(_columnIndexOfPrefsJson)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpServerVersion: Int
          _tmpServerVersion = _stmt.getLong(_columnIndexOfServerVersion).toInt()
          _result = ConfigMetaRow(_tmpId,_tmpVersion,_tmpPrefsJson,_tmpUpdatedAt,_tmpServerVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun blueprintsNow(): List<BlueprintRow> {
    // Ascending by version, so stored versions 3, 1 and 2 come back as 1, 2, 3.
    val _sql: String = "SELECT * FROM blueprints ORDER BY version"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BlueprintRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlueprintRow
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BlueprintRow(_tmpVersion,_tmpJson,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun currentBlueprint(): Flow<BlueprintRow?> {
    // Descending order with LIMIT 1 picks the highest version. With versions 1, 2 and 5 stored,
    // row 5 is returned; an empty table gives null.
    val _sql: String = "SELECT * FROM blueprints ORDER BY version DESC LIMIT 1"
    // Re-emits on any blueprints write, so a putBlueprint with a higher version, or a prune,
    // updates the current value.
    return createFlow(__db, false, arrayOf("blueprints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: BlueprintRow?
        if (_stmt.step()) {
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = BlueprintRow(_tmpVersion,_tmpJson,_tmpCreatedAt)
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
   * One-shot read of the highest-version blueprint, or null when none is stored.
   */
  public override suspend fun currentBlueprintNow(): BlueprintRow? {
    val _sql: String = "SELECT * FROM blueprints ORDER BY version DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: BlueprintRow?
        if (_stmt.step()) {
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = BlueprintRow(_tmpVersion,_tmpJson,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun blueprintHistory(): Flow<List<BlueprintRow>> {
    // Newest first, the reverse of blueprintsNow.
    val _sql: String = "SELECT * FROM blueprints ORDER BY version DESC"
    return createFlow(__db, false, arrayOf("blueprints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BlueprintRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlueprintRow
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BlueprintRow(_tmpVersion,_tmpJson,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only the id 0 row. If that row does not exist yet, the statement matches nothing and
   * raises no error, so the value is kept only after putMeta has created the row.
   */
  public override suspend fun setServerVersion(serverVersion: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE config_meta SET serverVersion = ? WHERE id = 0"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, serverVersion.toLong())
      // A single step executes the UPDATE; it produces no result rows.
      _stmt.step()
    }
  }

  public override suspend fun renumber(version: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE config_meta SET version = ?, serverVersion = ? WHERE id = 0"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, version.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, version.toLong())
      _stmt.step()
    }
  }

  public override suspend fun pruneBlueprints(minVersion: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM blueprints WHERE version < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, minVersion.toLong())
      _stmt.step()
    }
  }

  /**
   * Deletes every contact in one statement inside a write transaction; the contacts flow then
   * emits an empty list.
   */
  public override suspend fun clearContacts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes all reminders in one statement; the reminders flow re-emits afterwards.
   */
  public override suspend fun clearReminders(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM reminders"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes all medications in one statement, photo paths included.
   */
  public override suspend fun clearMedications(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM medications"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * A null path clears the photo by binding SQL NULL; an id that matches no contact changes
   * nothing and raises no error.
   */
  public override suspend fun setContactPhoto(id: String, path: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET photoPath = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      // Binding follows placeholder order: the new path is parameter 1 and the id in WHERE is
      // parameter 2.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Same rules as setContactPhoto, applied to the medications table.
   */
  public override suspend fun setMedicationPhoto(id: String, path: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE medications SET photoPath = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, since every column here is bound and read directly as Long,
     * text or NULL.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
