/*
 * Upgrades the schema from version 1 to 2 by creating fourteen tables and three indexes, each
 * guarded by IF NOT EXISTS so an object already present is left untouched. Most tables keep their
 * payload as a json TEXT column next to a TEXT primary key, with a few typed columns alongside it.
 */
package app.aldebex.senior.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SeniorDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // Contacts carry an explicit sortOrder, and photoPath may be null, matching the optional
        // photo on SeniorContact.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `json` TEXT NOT NULL, `photoPath` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `photoPath` TEXT, PRIMARY KEY(`id`))")
        // config_meta uses an INTEGER primary key, and blueprints are keyed by their version
        // number rather than by a text id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `config_meta` (`id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `prefsJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `serverVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blueprints` (`version` INTEGER NOT NULL, `json` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`version`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_logs` (`id` TEXT NOT NULL, `planId` TEXT NOT NULL, `planName` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `loggedAt` INTEGER NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // This composite index covers planId first, so a query filtering on planId can also range
        // over or order by dueAt through the same index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_logs_planId_dueAt` ON `dose_logs` (`planId`, `dueAt`)")
        // SQLite has no boolean type, so answered is stored as a NOT NULL INTEGER holding 0 or 1;
        // attempts and lastFiredAt are likewise NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alert_state` (`key` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` TEXT NOT NULL, `dueAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `answered` INTEGER NOT NULL, `lastFiredAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `links` (`id` TEXT NOT NULL, `status` TEXT NOT NULL, `memberId` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`key` TEXT NOT NULL, `at` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_at` ON `activity` (`at`)")
        // readAt is the only nullable timestamp in this table, and createdAt is indexed by the
        // next statement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `family_messages` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `json` TEXT NOT NULL, `localPath` TEXT, `readAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_family_messages_createdAt` ON `family_messages` (`createdAt`)")
        // inside is a nullable INTEGER, so a zone row can hold no value as well as 0 or 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `inside` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `commands` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `json` TEXT NOT NULL, `localState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // decidedAt and reason start out nullable; version 3 adds the nullable summary column to
        // this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proposals` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, `localState` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `decidedAt` INTEGER, `reason` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `moods` (`id` TEXT NOT NULL, `mood` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    }
}
