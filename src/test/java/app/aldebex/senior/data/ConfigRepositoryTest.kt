/*
 * Drives ConfigRepository on an in-memory Room SeniorDatabase with a hand-set clock; the Outbox it
 * writes to uses that same database's outbox DAO. Each test calls initialize first and moves the
 * clock before every change, so versions and queued rows carry distinct times. One test checks
 * that an applied change raises the snapshot version and rewrites the single queued config push,
 * while a rejected change leaves contacts, version and outbox as they were. The other checks that
 * rollbackTo appends a copy of an old blueprint as a new version.
 */
package app.aldebex.senior.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.engine.blueprint.ViolationCode
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.Prefs
import app.aldebex.senior.core.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The senior's configuration through ConfigRepository, on the committed Room schema. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), SeniorDatabase::class.java,
    ).build()
    /**
     * The tests set the time by hand through at, so stored times are predictable.
     */
    private val clock = object : Clock {
        var at = 1_000L
        override fun now(): Long = at
    }
    /**
     * Repository and Outbox share one clock and one database, so the test can read the rows the
     * repository queues.
     */
    private val repo = ConfigRepository(db, Outbox(db.outbox(), clock), clock)

    /**
     * The only emergency contact; removing it later is what the rejection case exercises.
     */
    private val daughter = Contact(id = "c1", name = "مریم", phones = listOf("09120000001"), isEmergency = true)
    private val son = Contact(id = "c2", name = "علی", phones = listOf("09120000002"), order = 1)

    @After
    fun close() = db.close()

    @Test
    fun changesAreStoredAndQueuedButTheLastEmergencyContactStays() = runBlocking {
        repo.initialize(ConfigRepository.DEFAULT_BLUEPRINT, Prefs(addressAs = "مادر"), contacts = listOf(daughter))
        // A freshly initialized repository starts at version 1.
        assertEquals(1, repo.currentBlueprint().version)
        assertEquals(listOf(daughter), repo.contactsNow().map { it.contact })
        // initialize already queues a push; single fails if there is no row or more than one.
        val firstPush = db.outbox().all().single()

        clock.at = 2_000L
        val added = repo.applyChanges(listOf(ConfigChange.ContactUpsert(son)), ConfigRepository.SENIOR)
        assertTrue(added is ConfigApplyResult.Applied)
        assertEquals(listOf(daughter, son), repo.contactsNow().map { it.contact })
        assertEquals(2, repo.snapshot().version)
        // One config.put row, now carrying the newer request.
        val push = db.outbox().all().single()
        assertEquals(OutboxKind.CONFIG_PUT, push.kind)
        // A new key shows the row was rewritten for the newer change rather than left as the first
        // copy.
        assertTrue(push.idempotencyKey != firstPush.idempotencyKey)

        clock.at = 3_000L
        val removed = repo.applyChanges(listOf(ConfigChange.ContactRemove(daughter.id)), ConfigRepository.SENIOR)
        assertTrue(removed is ConfigApplyResult.Rejected)
        // The rejection reports its rule as a violation code instead of throwing.
        assertTrue((removed as ConfigApplyResult.Rejected).violations.any { it.code == ViolationCode.LAST_EMERGENCY_CONTACT })
        // Nothing was stored or queued for the rejected change.
        assertEquals(listOf(daughter, son), repo.contactsNow().map { it.contact })
        assertEquals(2, repo.snapshot().version)
        // The queued row must equal, field by field, the one left by the last applied change.
        assertEquals(push, db.outbox().all().single())
    }

    @Test
    fun rollbackAppendsTheOldBlueprintAsTheNewestVersion() = runBlocking {
        repo.initialize(ConfigRepository.DEFAULT_BLUEPRINT, Prefs())
        val first = repo.currentBlueprint()

        clock.at = 2_000L
        repo.applyChanges(listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetVoiceRate(1.1f)))), ConfigRepository.SENIOR)
        assertEquals(2, repo.currentBlueprint().version)
        assertEquals(1.1f, repo.currentBlueprint().voice.rate)
        // An unknown version returns null and changes nothing.
        assertNull(repo.rollbackTo(99))

        clock.at = 3_000L
        val rolled = repo.rollbackTo(1)!!
        // Rolling back from version 2 to version 1 creates version 3, so history only grows.
        assertEquals(3, rolled.version)
        assertEquals(first.voice.rate, rolled.voice.rate)
        assertEquals(BlueprintAuthorKind.ROLLBACK, rolled.author.kind)
        assertEquals(rolled, repo.currentBlueprint())
        // History is listed newest first.
        assertEquals(listOf(3, 2, 1), repo.history.first().map { it.version })
    }
}
