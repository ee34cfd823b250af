/*
 * Keeps a local store of family messages in step with the server and exposes it as flows for the
 * UI. Each row holds a message serialized as JSON plus local state (media path, read time), and it
 * is decoded on every read. merge stores incoming messages, downloadMissing fills in their photo
 * or voice files, and replies and read receipts are queued in the outbox instead of being sent
 * directly. Rows that fail to decode are dropped from every read path.
 */
package app.aldebex.senior.family

import app.aldebex.model.FamilyMessage
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.aldebexJson
import app.aldebex.network.ApiResult
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.MediaFiles
import app.aldebex.senior.data.IdPayload
import app.aldebex.senior.data.MessageDao
import app.aldebex.senior.data.MessageRow
import app.aldebex.senior.data.MessageSendPayload
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.remote.SeniorRemote

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MessagesRepository(
    private val dao: MessageDao,
    private val remote: SeniorRemote,
    private val media: MediaFiles,
    private val outbox: Outbox,
    private val clock: Clock,
) {
    private val json = aldebexJson

    /**
     * Every derived flow below re-decodes from this one, so any change to the DAO's row order
     * changes which message latestUnread picks.
     */
    val all: Flow<List<FamilyMessageItem>> =
        dao.all().map { rows -> rows.mapNotNull { it.decode() } }

    /**
     * Picks the first unread item in the order the DAO emits, or null when every item has been
     * read.
     */
    val latestUnread: Flow<FamilyMessageItem?> = all.map { items -> items.firstOrNull { !it.read } }
    val unreadCount: Flow<Int> = all.map { items -> items.count { !it.read } }

    fun observe(id: String): Flow<FamilyMessageItem?> =
        dao.observe(id).map { row -> row?.decode() }

    /** Merge the messages the family sent us, keeping any local media path and read state already stored. */
    suspend fun merge(messages: List<FamilyMessage>) {
        // Messages in any other direction are ignored. A stored read time wins over the server's,
        // so a message read locally before its receipt is sent stays read.
        messages.filter { it.direction == MessageDirection.TO_SENIOR }.forEach { msg ->
            val existing = dao.get(msg.id)
            dao.put(
                MessageRow(
                    id = msg.id,
                    createdAt = msg.createdAt,
                    json = json.encodeToString(FamilyMessage.serializer(), msg),
                    localPath = existing?.localPath,
                    readAt = existing?.readAt ?: msg.readAt,
                ),
            )
        }
    }

    /** Download photo/voice payloads we do not have yet, into the message media folder. */
    suspend fun downloadMissing() {
        // Undecodable rows, text messages, messages without a media id and failed downloads are
        // skipped without writing anything, so their local path keeps its previous value.
        for (row in dao.missingMedia()) {
            val msg = row.decode()?.message ?: continue
            val mediaId = msg.mediaId ?: continue
            if (msg.kind == MessageKind.TEXT) continue
            // The file name is the message id plus an extension picked by kind, e.g. a photo with
            // id a1 becomes a1.jpg, and any other non-text kind becomes a1.m4a.
            val file = when (val r = remote.downloadMedia(mediaId)) {
                is ApiResult.Success -> media.saveBytes(
                    "messages",
                    "${msg.id}.${if (msg.kind == MessageKind.PHOTO) "jpg" else "m4a"}",
                    r.value,
                )
                else -> continue
            }
            // The path is recorded only after the bytes were saved.
            dao.setLocalPath(msg.id, file.absolutePath)
        }
    }

    suspend fun message(id: String): FamilyMessage? = dao.get(id)?.decode()?.message

    /** Enqueue a text reply to the sender of the given message. */
    suspend fun replySeen(to: FamilyMessage, text: String) {
        // A fresh client id per reply means identical texts are never collapsed by the row id.
        val clientId = Ids.new()
        outbox.enqueue(
            kind = "message.send",
            serializer = MessageSendPayload.serializer(),
            payload = MessageSendPayload(clientId = clientId, toMemberId = to.fromId, kind = MessageKind.TEXT, text = text),
            id = "msg:$clientId",
            idempotencyKey = clientId,
        )
    }

    /** Enqueue a voice reply from a recorded file. */
    suspend fun replyVoice(to: FamilyMessage, filePath: String, durationMs: Long) {
        // Same scheme as replySeen, except that the recorded file's path is queued rather than its
        // bytes.
        val clientId = Ids.new()
        outbox.enqueue(
            kind = "message.send",
            serializer = MessageSendPayload.serializer(),
            payload = MessageSendPayload(
                clientId = clientId,
                toMemberId = to.fromId,
                kind = MessageKind.VOICE,
                filePath = filePath,
                durationMs = durationMs,
            ),
            id = "msg:$clientId",
            idempotencyKey = clientId,
        )
    }

    /** Mark read locally and enqueue the read receipt. */
    suspend fun markRead(id: String) {
        val row = dao.get(id) ?: return
        // Already-read or unknown messages return early, so a repeated call queues no second
        // receipt.
        if (row.readAt != null) return
        dao.markRead(id, clock.now())
        outbox.enqueue(
            kind = "message.read",
            serializer = IdPayload.serializer(),
            payload = IdPayload(id),
            id = "read:$id",
        )
    }

    private fun MessageRow.decode(): FamilyMessageItem? = runCatching {
        // Inside this extension a bare json means the row's string, so the repository's serializer
        // must be qualified explicitly.
        val msg = this@MessagesRepository.json.decodeFromString(FamilyMessage.serializer(), json)
        FamilyMessageItem(message = msg, localPath = localPath, read = readAt != null)
    }.getOrNull()
}
