package app.aldebex.senior.data

import app.aldebex.model.aldebexJson
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Ids
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

/**
 * Owns typed enqueueing into the outbox, the lookup of link ids that still have a pending
 * link.* row, and the config.put enqueue. Draining the outbox happens elsewhere.
 */
class Outbox(
    private val dao: OutboxDao,
    private val clock: Clock,
) {
    /**
     * Fired after a new outbox row is committed (dao.enqueue) when `notify` is set.
     * Default null = no-op.
     */
    @Volatile
    var onEnqueued: (() -> Unit)? = null

    /** The durable pending row count. */
    val pending: Flow<Int> = dao.pendingCount()

    /**
     * By default the idempotency key equals the row id. Passing a fresh key lets one stable row id
     * carry distinct requests, as enqueueConfigPut does.
     */
    suspend fun <T> enqueue(
        kind: String,
        serializer: KSerializer<T>,
        payload: T,
        id: String = Ids.new(),
        idempotencyKey: String = id,
        notify: Boolean = true,
    ) {
        // createdAt comes from the injected clock and is stored once; removeSent later matches it
        // exactly, along with the key and payload.
        val entity = OutboxEntity(
            id = id,
            kind = kind,
            payloadJson = aldebexJson.encodeToString(serializer, payload),
            idempotencyKey = idempotencyKey,
            createdAt = clock.now(),
        )
        dao.enqueue(entity)
        /* The row is committed first; only then is the listener notified. */
        if (notify) onEnqueued?.invoke()
    }

    /**
     * Link ids that still have a pending link.* row in the outbox. The id is taken from the
     * decoded payload; rows whose payload can't be decoded are skipped.
     */
    suspend fun pendingLinkIds(): Set<String> = dao.all().mapNotNull { row ->
        runCatching {
            // Another kind maps to null and a decode failure is caught by runCatching; mapNotNull
            // drops both, so one unreadable row never fails the whole lookup.
            when (row.kind) {
                "link.decision" -> aldebexJson.decodeFromString(LinkDecisionPayload.serializer(), row.payloadJson).linkId
                "link.grants" -> aldebexJson.decodeFromString(LinkGrantsPayload.serializer(), row.payloadJson).linkId
                "link.revoke" -> aldebexJson.decodeFromString(IdPayload.serializer(), row.payloadJson).id
                else -> null
            }
        }.getOrNull()
    }.toSet()

    /**
     * Enqueues a config push under the stable row id "config.put", with a fresh idempotency
     * key for each call.
     */
    suspend fun enqueueConfigPut() {
        enqueue(
            kind = "config.put",
            serializer = IdPayload.serializer(),
            payload = IdPayload("config"),
            id = "config.put",
            idempotencyKey = Ids.new(),
        )
    }
}
