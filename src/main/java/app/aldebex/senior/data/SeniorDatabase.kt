/*
 * Declares the senior device's Room database: fifteen entity tables at schema version 3, one
 * abstract DAO accessor per area that Room implements, and a factory that opens the file. Upgrades
 * from version 1 or 2 run through the two automatic migrations listed in the annotation, applied
 * in order, so a version 1 database passes through 1→2 and then 2→3.
 */
package app.aldebex.senior.data

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * exportSchema = true makes Room write each version's schema to JSON, and the automatic migrations
 * are computed from the difference between those exported versions.
 */
@Database(
    entities = [
        ContactRow::class,
        ReminderRow::class,
        MedicationRow::class,
        ConfigMetaRow::class,
        BlueprintRow::class,
        DoseLogRow::class,
        AlertStateRow::class,
        LinkRow::class,
        ActivityRow::class,
        MessageRow::class,
        ZoneRow::class,
        CommandRow::class,
        ProposalRow::class,
        MoodRow::class,
        OutboxEntity::class,
    ],
    version = 3,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        // 2 → 3 adds `summary` to proposals.
        AutoMigration(from = 2, to = 3),
    ],
    exportSchema = true,
)
abstract class SeniorDatabase : RoomDatabase() {
    abstract fun config(): ConfigDao
    abstract fun doses(): DoseDao
    abstract fun alerts(): AlertDao
    abstract fun circle(): CircleDao
    abstract fun messages(): MessageDao
    abstract fun zones(): ZoneDao
    abstract fun commands(): CommandDao
    abstract fun proposals(): ProposalDao
    abstract fun moods(): MoodDao
    abstract fun outbox(): OutboxDao

    companion object {
        /**
         * File name of the SQLite database in the app's databases directory; changing it opens a
         * new, empty database instead of the existing one.
         */
        const val NAME = "aldebex-senior.db"

        /**
         * Builds from the application context so the database never holds on to an Activity; only
         * a downgrade wipes data, while an upgrade with no migration path still fails.
         */
        fun create(context: Context): SeniorDatabase = Room
            .databaseBuilder(context.applicationContext, SeniorDatabase::class.java, NAME)
            // On a schema downgrade, drop all tables instead of failing.
            .fallbackToDestructiveMigrationOnDowngrade(dropAllTables = true)
            .build()
    }
}
