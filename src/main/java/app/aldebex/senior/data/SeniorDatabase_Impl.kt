package app.aldebex.senior.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SeniorDatabase_Impl : SeniorDatabase() {
  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _configDao: Lazy<ConfigDao> = lazy {
    ConfigDao_Impl(this)
  }

  private val _doseDao: Lazy<DoseDao> = lazy {
    DoseDao_Impl(this)
  }

  private val _alertDao: Lazy<AlertDao> = lazy {
    AlertDao_Impl(this)
  }

  private val _circleDao: Lazy<CircleDao> = lazy {
    CircleDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _zoneDao: Lazy<ZoneDao> = lazy {
    ZoneDao_Impl(this)
  }

  private val _commandDao: Lazy<CommandDao> = lazy {
    CommandDao_Impl(this)
  }

  private val _proposalDao: Lazy<ProposalDao> = lazy {
    ProposalDao_Impl(this)
  }

  private val _moodDao: Lazy<MoodDao> = lazy {
    MoodDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "8c3c94632d086cb8cc7604460592a985", "6a1eea1ceea9209b0b716aa74aa84159") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `json` TEXT NOT NULL, `photoPath` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `photoPath` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `config_meta` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `prefsJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `serverVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blueprints` (`version` INTEGER NOT NULL, `json` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`version`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_logs` (`id` TEXT NOT NULL, `planId` TEXT NOT NULL, `planName` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `loggedAt` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_logs_planId_dueAt` ON `dose_logs` (`planId`, `dueAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alert_state` (`key` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `answered` INTEGER NOT NULL, `lastFiredAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `links` (`id` TEXT NOT NULL, `status` TEXT NOT NULL, `memberId` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`key` TEXT NOT NULL, `at` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_at` ON `activity` (`at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `family_messages` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `json` TEXT NOT NULL, `localPath` TEXT, `readAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_family_messages_createdAt` ON `family_messages` (`createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `inside` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `commands` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `json` TEXT NOT NULL, `localState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proposals` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `localState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `decidedAt` INTEGER, `reason` TEXT, `summary` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `moods` (`id` TEXT NOT NULL, `mood` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8c3c94632d086cb8cc7604460592a985')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `reminders`")
        connection.execSQL("DROP TABLE IF EXISTS `medications`")
        connection.execSQL("DROP TABLE IF EXISTS `config_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `blueprints`")
        connection.execSQL("DROP TABLE IF EXISTS `dose_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `alert_state`")
        connection.execSQL("DROP TABLE IF EXISTS `links`")
        connection.execSQL("DROP TABLE IF EXISTS `activity`")
        connection.execSQL("DROP TABLE IF EXISTS `family_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `zones`")
        connection.execSQL("DROP TABLE IF EXISTS `commands`")
        connection.execSQL("DROP TABLE IF EXISTS `proposals`")
        connection.execSQL("DROP TABLE IF EXISTS `moods`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox,
            _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(app.aldebex.senior.data.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = TableInfo.read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(app.aldebex.senior.data.ContactRow).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsReminders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReminders.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReminders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReminders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReminders: TableInfo = TableInfo("reminders", _columnsReminders,
            _foreignKeysReminders, _indicesReminders)
        val _existingReminders: TableInfo = TableInfo.read(connection, "reminders")
        if (!_infoReminders.equals(_existingReminders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reminders(app.aldebex.senior.data.ReminderRow).
              | Expected:
              |""".trimMargin() + _infoReminders + """
              |
              | Found:
              |""".trimMargin() + _existingReminders)
        }
        val _columnsMedications: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMedications.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedications: TableInfo = TableInfo("medications", _columnsMedications,
            _foreignKeysMedications, _indicesMedications)
        val _existingMedications: TableInfo = TableInfo.read(connection, "medications")
        if (!_infoMedications.equals(_existingMedications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |medications(app.aldebex.senior.data.MedicationRow).
              | Expected:
              |""".trimMargin() + _infoMedications + """
              |
              | Found:
              |""".trimMargin() + _existingMedications)
        }
        val _columnsConfigMeta: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConfigMeta.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigMeta.put("version", TableInfo.Column("version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigMeta.put("prefsJson", TableInfo.Column("prefsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigMeta.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConfigMeta.put("serverVersion", TableInfo.Column("serverVersion", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConfigMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfigMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConfigMeta: TableInfo = TableInfo("config_meta", _columnsConfigMeta,
            _foreignKeysConfigMeta, _indicesConfigMeta)
        val _existingConfigMeta: TableInfo = TableInfo.read(connection, "config_meta")
        if (!_infoConfigMeta.equals(_existingConfigMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |config_meta(app.aldebex.senior.data.ConfigMetaRow).
              | Expected:
              |""".trimMargin() + _infoConfigMeta + """
              |
              | Found:
              |""".trimMargin() + _existingConfigMeta)
        }
        val _columnsBlueprints: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBlueprints.put("version", TableInfo.Column("version", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlueprints.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlueprints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlueprints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlueprints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBlueprints: TableInfo = TableInfo("blueprints", _columnsBlueprints,
            _foreignKeysBlueprints, _indicesBlueprints)
        val _existingBlueprints: TableInfo = TableInfo.read(connection, "blueprints")
        if (!_infoBlueprints.equals(_existingBlueprints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |blueprints(app.aldebex.senior.data.BlueprintRow).
              | Expected:
              |""".trimMargin() + _infoBlueprints + """
              |
              | Found:
              |""".trimMargin() + _existingBlueprints)
        }
        val _columnsDoseLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDoseLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("planId", TableInfo.Column("planId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("planName", TableInfo.Column("planName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("loggedAt", TableInfo.Column("loggedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDoseLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDoseLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDoseLogs.add(TableInfo.Index("index_dose_logs_planId_dueAt", false,
            listOf("planId", "dueAt"), listOf("ASC", "ASC")))
        val _infoDoseLogs: TableInfo = TableInfo("dose_logs", _columnsDoseLogs,
            _foreignKeysDoseLogs, _indicesDoseLogs)
        val _existingDoseLogs: TableInfo = TableInfo.read(connection, "dose_logs")
        if (!_infoDoseLogs.equals(_existingDoseLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dose_logs(app.aldebex.senior.data.DoseLogRow).
              | Expected:
              |""".trimMargin() + _infoDoseLogs + """
              |
              | Found:
              |""".trimMargin() + _existingDoseLogs)
        }
        val _columnsAlertState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAlertState.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("itemId", TableInfo.Column("itemId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("answered", TableInfo.Column("answered", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlertState.put("lastFiredAt", TableInfo.Column("lastFiredAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlertState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlertState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlertState: TableInfo = TableInfo("alert_state", _columnsAlertState,
            _foreignKeysAlertState, _indicesAlertState)
        val _existingAlertState: TableInfo = TableInfo.read(connection, "alert_state")
        if (!_infoAlertState.equals(_existingAlertState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |alert_state(app.aldebex.senior.data.AlertStateRow).
              | Expected:
              |""".trimMargin() + _infoAlertState + """
              |
              | Found:
              |""".trimMargin() + _existingAlertState)
        }
        val _columnsLinks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLinks.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("memberId", TableInfo.Column("memberId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLinks: TableInfo = TableInfo("links", _columnsLinks, _foreignKeysLinks,
            _indicesLinks)
        val _existingLinks: TableInfo = TableInfo.read(connection, "links")
        if (!_infoLinks.equals(_existingLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |links(app.aldebex.senior.data.LinkRow).
              | Expected:
              |""".trimMargin() + _infoLinks + """
              |
              | Found:
              |""".trimMargin() + _existingLinks)
        }
        val _columnsActivity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsActivity.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivity.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivity.add(TableInfo.Index("index_activity_at", false, listOf("at"),
            listOf("ASC")))
        val _infoActivity: TableInfo = TableInfo("activity", _columnsActivity, _foreignKeysActivity,
            _indicesActivity)
        val _existingActivity: TableInfo = TableInfo.read(connection, "activity")
        if (!_infoActivity.equals(_existingActivity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity(app.aldebex.senior.data.ActivityRow).
              | Expected:
              |""".trimMargin() + _infoActivity + """
              |
              | Found:
              |""".trimMargin() + _existingActivity)
        }
        val _columnsFamilyMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFamilyMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFamilyMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFamilyMessages.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFamilyMessages.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFamilyMessages.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFamilyMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFamilyMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFamilyMessages.add(TableInfo.Index("index_family_messages_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        val _infoFamilyMessages: TableInfo = TableInfo("family_messages", _columnsFamilyMessages,
            _foreignKeysFamilyMessages, _indicesFamilyMessages)
        val _existingFamilyMessages: TableInfo = TableInfo.read(connection, "family_messages")
        if (!_infoFamilyMessages.equals(_existingFamilyMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |family_messages(app.aldebex.senior.data.MessageRow).
              | Expected:
              |""".trimMargin() + _infoFamilyMessages + """
              |
              | Found:
              |""".trimMargin() + _existingFamilyMessages)
        }
        val _columnsZones: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsZones.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("inside", TableInfo.Column("inside", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysZones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesZones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoZones: TableInfo = TableInfo("zones", _columnsZones, _foreignKeysZones,
            _indicesZones)
        val _existingZones: TableInfo = TableInfo.read(connection, "zones")
        if (!_infoZones.equals(_existingZones)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |zones(app.aldebex.senior.data.ZoneRow).
              | Expected:
              |""".trimMargin() + _infoZones + """
              |
              | Found:
              |""".trimMargin() + _existingZones)
        }
        val _columnsCommands: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCommands.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("localState", TableInfo.Column("localState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommands.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommands: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommands: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCommands: TableInfo = TableInfo("commands", _columnsCommands, _foreignKeysCommands,
            _indicesCommands)
        val _existingCommands: TableInfo = TableInfo.read(connection, "commands")
        if (!_infoCommands.equals(_existingCommands)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |commands(app.aldebex.senior.data.CommandRow).
              | Expected:
              |""".trimMargin() + _infoCommands + """
              |
              | Found:
              |""".trimMargin() + _existingCommands)
        }
        val _columnsProposals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProposals.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("localState", TableInfo.Column("localState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("decidedAt", TableInfo.Column("decidedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProposals.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProposals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProposals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProposals: TableInfo = TableInfo("proposals", _columnsProposals,
            _foreignKeysProposals, _indicesProposals)
        val _existingProposals: TableInfo = TableInfo.read(connection, "proposals")
        if (!_infoProposals.equals(_existingProposals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |proposals(app.aldebex.senior.data.ProposalRow).
              | Expected:
              |""".trimMargin() + _infoProposals + """
              |
              | Found:
              |""".trimMargin() + _existingProposals)
        }
        val _columnsMoods: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMoods.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoods.put("mood", TableInfo.Column("mood", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMoods.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMoods: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMoods: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMoods: TableInfo = TableInfo("moods", _columnsMoods, _foreignKeysMoods,
            _indicesMoods)
        val _existingMoods: TableInfo = TableInfo.read(connection, "moods")
        if (!_infoMoods.equals(_existingMoods)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |moods(app.aldebex.senior.data.MoodRow).
              | Expected:
              |""".trimMargin() + _infoMoods + """
              |
              | Found:
              |""".trimMargin() + _existingMoods)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "outbox", "contacts",
        "reminders", "medications", "config_meta", "blueprints", "dose_logs", "alert_state", "links",
        "activity", "family_messages", "zones", "commands", "proposals", "moods")
  }

  public override fun clearAllTables() {
    super.performClear(false, "outbox", "contacts", "reminders", "medications", "config_meta",
        "blueprints", "dose_logs", "alert_state", "links", "activity", "family_messages", "zones",
        "commands", "proposals", "moods")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConfigDao::class, ConfigDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DoseDao::class, DoseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlertDao::class, AlertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CircleDao::class, CircleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ZoneDao::class, ZoneDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CommandDao::class, CommandDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProposalDao::class, ProposalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MoodDao::class, MoodDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(SeniorDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(SeniorDatabase_AutoMigration_2_3_Impl())
    return _autoMigrations
  }

  public override fun outbox(): OutboxDao = _outboxDao.value

  public override fun config(): ConfigDao = _configDao.value

  public override fun doses(): DoseDao = _doseDao.value

  public override fun alerts(): AlertDao = _alertDao.value

  public override fun circle(): CircleDao = _circleDao.value

  public override fun messages(): MessageDao = _messageDao.value

  public override fun zones(): ZoneDao = _zoneDao.value

  public override fun commands(): CommandDao = _commandDao.value

  public override fun proposals(): ProposalDao = _proposalDao.value

  public override fun moods(): MoodDao = _moodDao.value
}
