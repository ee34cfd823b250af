/*
 * Builds a database file by hand with the version 1 outbox table and one queued row. It then opens
 * the file through SeniorDatabase.create so Room runs the migrations up to version 3. The queued
 * row must come back unchanged. Writes to the proposal and zone tables must work afterwards,
 * including the proposal summary column.
 */
package app.aldebex.senior.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A version 1 file (the outbox alone) opens as version 3 through the committed migrations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun versionOneMigratesToThreeKeepingQueuedWrites() = runBlocking {
        // The file is written at the path SeniorDatabase.create opens, under NAME, so the open
        // finds it instead of creating a new one.
        val file = context.getDatabasePath(SeniorDatabase.NAME)
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            v1.execSQL(
                "INSERT INTO outbox VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("sos:1", "sos.raise", "{}", "1", 5L, 2, 9L),
            )
            // Setting the SQLite user_version to 1 is what makes Room treat the file as old and
            // run the migrations.
            v1.version = 1
        }

        val db = SeniorDatabase.create(context)
        try {
            // Values are positional, in the order of the CREATE statement: id, kind, payload, key,
            // createdAt 5, attempts 2, nextAttemptAt 9.
            assertEquals(listOf(OutboxEntity("sos:1", "sos.raise", "{}", "1", 5L, 2, 9L)), db.outbox().all())
            // Tables of version 2, and the summary column of version 3.
            db.proposals().put(ProposalRow("p1", "{}", ProposalLocalState.AWAITING_SENIOR, 7L, summary = "two changes"))
            assertEquals("two changes", db.proposals().get("p1")?.summary)
            db.zones().put(ZoneRow("z1", "{}", inside = true))
            assertEquals(listOf(ZoneRow("z1", "{}", inside = true)), db.zones().all())
        } finally {
            db.close()
        }
    }
}
