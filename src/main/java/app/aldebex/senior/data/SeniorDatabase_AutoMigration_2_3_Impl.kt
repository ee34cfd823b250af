/*
 * Upgrades from version 2 to 3 by adding a nullable summary column to proposals; existing rows get
 * NULL.
 */
package app.aldebex.senior.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SeniorDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `proposals` ADD COLUMN `summary` TEXT DEFAULT NULL")
    }
}
