package app.aldebex.senior.reminders

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Ids
import app.aldebex.senior.data.DoseDao
import app.aldebex.senior.data.Outbox
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Dose-log store. Every entry is written to the local table and enqueued on the
 * outbox under an idempotency key derived from the entry's own id.
 */
class DoseRepository(
    private val dao: DoseDao,
    private val outbox: Outbox,
    private val clock: Clock,
) {
    /** Logs one dose-log entry and enqueues it idempotently. */
    suspend fun record(
        planId: String,
        planName: String,
        dueAt: Long,
        state: DoseState,
        source: DoseSource,
        at: Long = clock.now(),
    ): DoseLog {
        // Each call mints a fresh id, so recording the same occurrence twice yields two separate
        // entries. The idempotency key only dedupes retries of this one entry.
        val log = DoseLog(
            id = Ids.new(),
            planId = planId,
            planName = planName,
            dueAt = dueAt,
            state = state,
            loggedAt = at,
            source = source,
        )
        // The local row is written before the enqueue. If enqueue throws, the row stays stored
        // with no upload queued.
        dao.insert(log.toRow())
        // Each upload carries exactly one entry. An id "abc" gives key "dose:abc".
        outbox.enqueue(
            kind = "dose.upload",
            serializer = DoseLogUpload.serializer(),
            payload = DoseLogUpload(doseLogs = listOf(log)),
            idempotencyKey = "dose:${log.id}",
            id = log.id,
        )
        return log
    }

    /** A window's dose-log entries, observed live. */
    fun between(from: Long, to: Long): Flow<List<DoseLog>> =
        dao.between(from, to).map { rows -> rows.map { it.toModel() } }

    /** One-shot window read (no outbox side effect). */
    suspend fun betweenNow(from: Long, to: Long): List<DoseLog> =
        dao.betweenNow(from, to).map { it.toModel() }

    /**
     * Returns every entry for one plan occurrence, including unlogged ones. The order is whatever
     * the dao returns.
     */
    suspend fun forOccurrence(planId: String, dueAt: Long): List<DoseLog> =
        dao.forOccurrence(planId, dueAt).map { it.toModel() }
}
