package app.aldebex.senior.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.aldebex.senior.core.Clock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The outbox queue on the committed Room schema: stable ids replace, due rows flush oldest first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OutboxTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), SeniorDatabase::class.java,
    ).build()
    private val dao = db.outbox()
    private val clock = object : Clock {
        var at = 1_000L
        override fun now(): Long = at
    }
    private val outbox = Outbox(dao, clock)

    @After
    fun close() = db.close()

    @Test
    fun aStableIdReplacesTheQueuedRowAndTheInFlightCopyIsKept() = runBlocking {
        var notified = 0
        outbox.onEnqueued = { notified++ }
        outbox.enqueueConfigPut()
        val sent = dao.all().single()

        // A second change before the push landed: same row id, fresh key and time.
        clock.at = 2_000L
        outbox.enqueueConfigPut()
        val queued = dao.all().single()
        assertEquals("config.put", queued.id)
        assertNotEquals(sent.idempotencyKey, queued.idempotencyKey)
        assertEquals(2_000L, queued.createdAt)
        assertEquals(2, notified)

        // The push of the first copy finishing must not drop the newer request.
        assertEquals(0, dao.removeSent(sent.id, sent.idempotencyKey, sent.createdAt, sent.payloadJson))
        assertEquals(1, dao.pendingCountNow())
        assertEquals(1, dao.removeSent(queued.id, queued.idempotencyKey, queued.createdAt, queued.payloadJson))
        assertEquals(0, dao.pendingCountNow())
    }

    @Test
    fun dueRowsFlushOldestFirstAndFailedOnesWaitForTheirBackoff() = runBlocking {
        for ((at, kind) in listOf(1L to "dose.upload", 2L to "sos.raise", 3L to "link.revoke", 4L to "mood.log")) {
            clock.at = at
            outbox.enqueue(kind, IdPayload.serializer(), IdPayload(kind), id = kind)
        }
        dao.markFailed("sos.raise", nextAttemptAt = 100L)

        assertEquals(listOf("link.revoke"), dao.dueOfKinds(50L, OutboxKind.URGENT).map { it.id })
        assertEquals(setOf("dose.upload", "link.revoke", "mood.log"), dao.due(50L).map { it.id }.toSet())
        // Past its backoff the failed row is due again, after the rows that never failed.
        val later = dao.due(100L)
        assertEquals("sos.raise", later.last().id)
        assertEquals(1, later.last().attempts)
        assertEquals(listOf("dose.upload", "sos.raise", "link.revoke", "mood.log"), dao.all().map { it.id })

        // An urgent retry makes it due at once, and the urgent rows come in the order they were made.
        dao.retryNow(listOf(OutboxKind.SOS_RAISE))
        assertEquals(listOf("sos.raise", "link.revoke"), dao.dueOfKinds(0L, OutboxKind.URGENT).map { it.id })
        assertEquals(null, dao.nextAttemptOfKind(OutboxKind.SOS_RAISE))
    }
}
