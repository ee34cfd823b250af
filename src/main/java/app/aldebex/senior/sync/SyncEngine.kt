package app.aldebex.senior.sync

import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.EventCategory
import app.aldebex.model.EventPayload
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LocationUpload
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MessageKind
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SosEvent
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import app.aldebex.model.aldebexJson
import app.aldebex.network.ApiResult
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.MediaFiles
import app.aldebex.senior.data.CommandUpdatePayload
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.IdPayload
import app.aldebex.senior.data.LinkDecisionPayload
import app.aldebex.senior.data.LinkGrantsPayload
import app.aldebex.senior.data.MessageSendPayload
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.OutboxDao
import app.aldebex.senior.data.OutboxEntity
import app.aldebex.senior.data.OutboxKind
import app.aldebex.senior.data.PhotoCheckinPayload
import app.aldebex.senior.data.ProposalDecisionPayload
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.data.SosResolvePayload
import app.aldebex.senior.family.CommandHandler
import app.aldebex.senior.family.MessagesRepository
import app.aldebex.senior.family.ProposalProcessor
import app.aldebex.senior.location.ZoneMonitor
import app.aldebex.senior.remote.SeniorRemote
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The client half of the sync: pushes the outbox to the server and pulls the server's state into
 * the local repositories.
 *
 * [flush] sends every due outbox row through its [SeniorRemote] call and deletes it once sent
 * (urgent kinds first, then oldest first). [runOnce] is the full cycle: register if needed, queue
 * the heartbeat (and the profile when it changed), flush, then pull config, links, commands,
 * proposals, messages, zones and activity. Both run only while the circle is enabled and this
 * install is registered, and never overlap each other.
 *
 * A row the server refused for good (4xx) is dropped; a server or rate failure backs the row off;
 * no answer at all ends the run as [FlushOutcome.OFFLINE] with the rows kept.
 *
 * @param rescheduleAlarms re-arms the reminders after a server config was adopted.
 * @param onSosUpdate receives the server's copy of a raised SOS.
 * @param heartbeat builds the heartbeat sent with each cycle.
 */
class SyncEngine(
    private val remote: SeniorRemote,
    private val dao: OutboxDao,
    private val outbox: Outbox,
    private val config: ConfigRepository,
    private val circle: CircleRepository,
    private val commands: CommandHandler,
    private val proposals: ProposalProcessor,
    private val messages: MessagesRepository,
    private val zones: ZoneMonitor,
    private val settings: SettingsStore,
    private val registration: Registration,
    /** The app's media folders; queued uploads carry absolute paths, so nothing is read here. */
    @Suppress("unused") private val media: MediaFiles,
    private val clock: Clock,
    private val rescheduleAlarms: suspend () -> Unit,
    private val onSosUpdate: (SosEvent) -> Unit,
    private val heartbeat: suspend () -> Heartbeat,
) {
    private val json = aldebexJson

    /** One run at a time: a flush never overlaps a pull or another flush. */
    private val mutex = Mutex()

    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status

    /**
     * Asked to run again after the given delay, when an urgent row was backed off. Null means no
     * early retry; the periodic work picks the row up.
     */
    @Volatile var onRetrySoon: ((Long) -> Unit)? = null

    /** Server ids of the SOS raised in this process, by client id; a resolve queued before its
     *  raise was confirmed looks its server id up here. */
    private val sosIds = ConcurrentHashMap<String, String>()

    /** Pushes the outbox only. */
    suspend fun flush(): FlushOutcome = mutex.withLock {
        // A circle that is off or an install that is not registered pushes nothing.
        if (!ready()) return@withLock FlushOutcome.NOT_REGISTERED.also { finish(it) }
        flushLocked().also { finish(it) }
    }

    /**
     * One full cycle. With [pull] false only the heartbeat and the outbox go out (a change that
     * only the heartbeat reports, such as sharing or the time zone); nothing is pulled.
     */
    suspend fun runOnce(pull: Boolean = true): FlushOutcome = mutex.withLock {
        val outcome = cycle(pull)
        finish(outcome)
        outcome
    }

    private suspend fun cycle(pull: Boolean): FlushOutcome {
        if (!settings.current().circleEnabled) return FlushOutcome.NOT_REGISTERED
        // A circle switched on while registration failed registers here on a later run.
        if (!registration.isRegistered() && !registration.ensure()) return FlushOutcome.NOT_REGISTERED

        // Stable ids keep one queued heartbeat and one queued profile update, the latest each. A
        // heartbeat that can't be built doesn't hold up the rest of the cycle.
        runCatching { heartbeat() }.getOrNull()?.let { beat ->
            outbox.enqueue(
                OutboxKind.HEARTBEAT, Heartbeat.serializer(), beat,
                id = OutboxKind.HEARTBEAT, idempotencyKey = Ids.new(), notify = false,
            )
        }
        val profile = registration.profile()
        if (settings.current().profileSynced != marker(profile)) {
            outbox.enqueue(
                OutboxKind.PROFILE, UpdateSeniorProfileRequest.serializer(), profile,
                id = OutboxKind.PROFILE, idempotencyKey = Ids.new(), notify = false,
            )
        }

        val pushed = flushLocked()
        if (pushed != FlushOutcome.DONE || !pull) return pushed
        return pullAll()
    }

    private suspend fun ready(): Boolean =
        settings.current().circleEnabled && registration.isRegistered()

    private fun finish(outcome: FlushOutcome) {
        val now = clock.now()
        _status.update {
            when (outcome) {
                FlushOutcome.DONE -> it.copy(lastSuccessAt = now, lastAttemptAt = now, offline = false, registered = true)
                FlushOutcome.OFFLINE -> it.copy(lastAttemptAt = now, offline = true, registered = true)
                FlushOutcome.NOT_REGISTERED -> it.copy(lastAttemptAt = now, registered = false)
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // push
    // ------------------------------------------------------------------------------------

    private suspend fun flushLocked(): FlushOutcome {
        backedOffUrgent = false
        // Rows already handled in this pass: sent, dropped, backed off or left waiting.
        val seen = HashSet<String>()
        // Urgent kinds (SOS raise, consent changes) go first, oldest first.
        for (row in dao.dueOfKinds(clock.now(), OutboxKind.URGENT)) {
            seen += row.id
            if (!push(row)) return FlushOutcome.OFFLINE
        }
        while (true) {
            // due() orders by nextAttemptAt only; equal times go oldest first.
            val batch = dao.due(clock.now(), BATCH + seen.size)
                .filter { it.id !in seen }
                .sortedWith(CreatedAtTieBreak(compareBy<OutboxEntity> { it.nextAttemptAt }))
            if (batch.isEmpty()) break
            for (row in batch) {
                seen += row.id
                if (!push(row)) return FlushOutcome.OFFLINE
            }
        }
        retrySoonIfUrgent()
        return FlushOutcome.DONE
    }

    /** Whether this pass backed off an urgent row. */
    private var backedOffUrgent = false

    /** Asks for an early run when this pass backed off an urgent row. */
    private suspend fun retrySoonIfUrgent() {
        if (!backedOffUrgent) return
        val hook = onRetrySoon ?: return
        val next = OutboxKind.URGENT.mapNotNull { dao.nextAttemptOfKind(it) }.minOrNull() ?: return
        hook((next - clock.now()).coerceAtLeast(0))
    }

    /** Sends one row. False only when the server could not be reached. */
    private suspend fun push(row: OutboxEntity): Boolean {
        val result = try {
            send(row)
        } catch (e: IllegalArgumentException) {
            // An unreadable payload can never be sent.
            drop(row)
            return true
        } catch (e: IOException) {
            // Nor can a file that can't be read.
            drop(row)
            return true
        } ?: return true // nothing to send now
        return when (result) {
            is ApiResult.Success -> {
                // 0 means the row was rewritten meanwhile; the newer request stays queued.
                val removed = dao.removeSent(row.id, row.idempotencyKey, row.createdAt, row.payloadJson)
                afterSent(row, result.value, removed > 0)
                true
            }
            is ApiResult.NetworkError -> false
            is ApiResult.Failure -> {
                if (transient(result.status)) {
                    dao.markFailed(row.id, clock.now() + backoff(row.attempts))
                    if (row.kind in OutboxKind.URGENT) backedOffUrgent = true
                } else {
                    drop(row)
                }
                true
            }
        }
    }

    /** Deletes a row that can never be sent, unless it was rewritten with a newer request. */
    private suspend fun drop(row: OutboxEntity) {
        dao.removeSent(row.id, row.idempotencyKey, row.createdAt, row.payloadJson)
    }

    /**
     * The remote call of one row. Null when the row cannot go yet (a resolve whose raise is
     * still queued) or has nothing left to send (it is then removed here).
     */
    private suspend fun send(row: OutboxEntity): ApiResult<Any?>? {
        val p = row.payloadJson
        return when (row.kind) {
            OutboxKind.SOS_RAISE -> remote.raiseSos(json.decodeFromString(RaiseSosRequest.serializer(), p))
            OutboxKind.SOS_RESOLVE -> {
                val payload = json.decodeFromString(SosResolvePayload.serializer(), p)
                val sosId = payload.sosId ?: sosIds[payload.clientId]
                if (sosId == null) {
                    // Without a server id there is nothing to resolve, unless the raise is still
                    // on its way.
                    if (dao.all().none { it.id == "sos:${payload.clientId}" }) drop(row)
                    return null
                }
                remote.resolveSos(sosId, ResolveSosRequest(payload.outcome))
            }
            OutboxKind.DOSES -> remote.uploadDoses(json.decodeFromString(DoseLogUpload.serializer(), p), row.idempotencyKey)
            OutboxKind.CONFIG_PUT -> remote.putConfig(PutConfigRequest(config.serverVersion(), config.snapshot()))
            OutboxKind.PROPOSAL_DECISION -> {
                val payload = json.decodeFromString(ProposalDecisionPayload.serializer(), p)
                remote.decideProposal(payload.proposalId, ProposalDecisionRequest(payload.status, payload.reason))
            }
            OutboxKind.ZONE_TRANSITION ->
                remote.reportZoneTransition(json.decodeFromString(ZoneTransitionReport.serializer(), p), row.idempotencyKey)
            OutboxKind.LOCATIONS -> remote.uploadLocations(json.decodeFromString(LocationUpload.serializer(), p), row.idempotencyKey)
            OutboxKind.HEARTBEAT -> remote.heartbeat(json.decodeFromString(Heartbeat.serializer(), p), row.idempotencyKey)
            OutboxKind.PROFILE -> remote.updateProfile(json.decodeFromString(UpdateSeniorProfileRequest.serializer(), p))
            OutboxKind.LINK_GRANTS -> {
                val payload = json.decodeFromString(LinkGrantsPayload.serializer(), p)
                remote.updateGrants(payload.linkId, UpdateGrantsRequest(payload.grants))
            }
            OutboxKind.LINK_DECISION -> {
                val payload = json.decodeFromString(LinkDecisionPayload.serializer(), p)
                remote.decideLink(payload.linkId, payload.request)
            }
            OutboxKind.LINK_REVOKE -> remote.revokeLink(json.decodeFromString(IdPayload.serializer(), p).id)
            OutboxKind.COMMAND_UPDATE -> {
                val payload = json.decodeFromString(CommandUpdatePayload.serializer(), p)
                remote.updateCommand(payload.commandId, payload.request)
            }
            OutboxKind.MOOD -> remote.logMood(json.decodeFromString(MoodCheckIn.serializer(), p))
            OutboxKind.MESSAGE_SEND -> sendMessage(row, json.decodeFromString(MessageSendPayload.serializer(), p))
            OutboxKind.MESSAGE_READ -> remote.markMessageRead(json.decodeFromString(IdPayload.serializer(), p).id)
            OutboxKind.PHOTO_CHECKIN -> sendPhoto(row, json.decodeFromString(PhotoCheckinPayload.serializer(), p))
            // A kind this version does not know can never be sent.
            else -> {
                drop(row)
                null
            }
        }
    }

    /** A voice reply uploads its recording first, then the message names the stored media. */
    private suspend fun sendMessage(row: OutboxEntity, payload: MessageSendPayload): ApiResult<Any?>? {
        var mediaId: String? = null
        if (payload.kind == MessageKind.VOICE) {
            val file = payload.filePath?.let(::File)?.takeIf { it.exists() }
            if (file == null) {
                // The recording is gone; the reply can't be sent any more.
                drop(row)
                return null
            }
            val meta = MediaUploadMeta(
                kind = MediaKind.VOICE,
                purpose = MediaPurpose.MESSAGE,
                contentType = VOICE_TYPE,
                durationMs = payload.durationMs,
            )
            when (val uploaded = remote.uploadMedia(meta, file.readBytes(), "media:${row.idempotencyKey}")) {
                is ApiResult.Success -> mediaId = uploaded.value.id
                else -> return uploaded
            }
        }
        return remote.sendMessage(
            SeniorSendMessageRequest(
                clientId = payload.clientId,
                toMemberId = payload.toMemberId,
                kind = payload.kind,
                text = payload.text,
                mediaId = mediaId,
                durationMs = payload.durationMs,
            ),
        )
    }

    /** A photo check-in uploads the photo, then completes its command with the stored media. */
    private suspend fun sendPhoto(row: OutboxEntity, payload: PhotoCheckinPayload): ApiResult<Any?>? {
        val file = File(payload.filePath).takeIf { it.exists() }
        if (file == null) {
            drop(row)
            return null
        }
        val meta = MediaUploadMeta(
            kind = MediaKind.PHOTO,
            purpose = MediaPurpose.CHECKIN,
            contentType = PHOTO_TYPE,
            widthPx = payload.widthPx,
            heightPx = payload.heightPx,
        )
        val uploaded = remote.uploadMedia(meta, file.readBytes(), "media:${row.idempotencyKey}")
        if (uploaded !is ApiResult.Success) return uploaded
        return remote.updateCommand(
            payload.commandId,
            CommandUpdateRequest(CommandState.COMPLETED, CommandResult.Photo(uploaded.value.id)),
        )
    }

    /** What a sent row leaves behind locally. */
    private suspend fun afterSent(row: OutboxEntity, value: Any?, removed: Boolean) {
        when (row.kind) {
            OutboxKind.SOS_RAISE -> (value as? SosEvent)?.let { event ->
                sosIds[event.clientId] = event.id
                onSosUpdate(event)
            }
            OutboxKind.CONFIG_PUT -> (value as? ConfigVersionAck)?.let { ack ->
                // A config changed during the push stays queued, so only the server's version is
                // recorded then; otherwise the pushed config takes the server's number.
                if (removed) config.markPushed(ack.version) else config.setServerVersion(ack.version)
            }
            OutboxKind.PROFILE -> {
                val sent = json.decodeFromString(UpdateSeniorProfileRequest.serializer(), row.payloadJson)
                settings.update { it.copy(profileSynced = marker(sent)) }
            }
            // The server's copy of the link, unless another local change to it is still queued.
            OutboxKind.LINK_GRANTS, OutboxKind.LINK_DECISION -> (value as? Link)?.let { circle.upsertFromServer(it) }
            OutboxKind.PHOTO_CHECKIN -> {
                // The outgoing copy is no longer needed once the server holds the photo.
                runCatching {
                    File(json.decodeFromString(PhotoCheckinPayload.serializer(), row.payloadJson).filePath).delete()
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // pull
    // ------------------------------------------------------------------------------------

    private suspend fun pullAll(): FlushOutcome {
        // Links first, so commands and proposals are checked against the current grants.
        when (val links = remote.links()) {
            is ApiResult.Success -> circle.replaceFromServer(links.value)
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        when (val server = remote.config()) {
            is ApiResult.Success -> adopt(server.value)
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        // Rows received after this moment (e.g. live) are newer than the list and stay open.
        val startedAt = clock.now()
        when (val open = remote.openCommands()) {
            is ApiResult.Success -> {
                open.value.forEach { commands.receive(it) }
                commands.closeMissing(open.value.map { it.id }.toSet(), startedAt)
            }
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        when (val list = remote.proposals()) {
            is ApiResult.Success -> {
                list.value.forEach { proposals.receive(it) }
                proposals.closeMissing(
                    list.value.filter { !it.status.isFinal() }.map { it.id }.toSet(),
                    startedAt,
                )
            }
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        when (val page = remote.messages()) {
            is ApiResult.Success -> {
                messages.merge(page.value.items)
                messages.downloadMissing()
            }
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        when (val list = remote.zones()) {
            is ApiResult.Success -> zones.replace(list.value)
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        when (val page = remote.activity()) {
            // The same events the live feed records: family events and SOS acknowledgements.
            is ApiResult.Success -> circle.mergeActivity(
                page.value.items.filter { it.category == EventCategory.FAMILY || it.payload is EventPayload.SosAcked },
            )
            is ApiResult.NetworkError -> return FlushOutcome.OFFLINE
            is ApiResult.Failure -> Unit
        }
        return FlushOutcome.DONE
    }

    /**
     * Takes over a config the server holds in a newer version than the one last pushed or
     * adopted, unless a local change is still waiting to be pushed. The adopted config is stored
     * under the server's version and not pushed back.
     */
    private suspend fun adopt(server: SeniorConfig) {
        if (server.version <= config.serverVersion()) return
        if (dao.all().any { it.kind == OutboxKind.CONFIG_PUT }) return
        config.initialize(server.blueprint, server.prefs, server.contacts, server.medications, server.reminders)
        // initialize queues a push of what was just taken from the server: take it back out.
        dao.remove(OutboxKind.CONFIG_PUT)
        config.markPushed(server.version)
        rescheduleAlarms()
    }

    private fun marker(profile: UpdateSeniorProfileRequest): String =
        json.encodeToString(UpdateSeniorProfileRequest.serializer(), profile)

    companion object {
        /** Rows read per round of a flush. */
        const val BATCH = 50

        /** First backoff after a retryable failure; doubles with each attempt. */
        const val BACKOFF_MS = 30_000L

        /** Longest backoff between two attempts of one row. */
        const val MAX_BACKOFF_MS = 3_600_000L

        const val VOICE_TYPE = "audio/mp4"
        const val PHOTO_TYPE = "image/jpeg"

        /** Server errors, timeouts, rate limits and an expired session are worth another try. */
        fun transient(status: Int): Boolean = status >= 500 || status == 408 || status == 429 || status == 401

        /** 30 s after the first failure, then 1, 2, 4 … minutes, at most an hour. */
        fun backoff(attempts: Int): Long =
            (BACKOFF_MS shl attempts.coerceIn(0, 20)).coerceAtMost(MAX_BACKOFF_MS)
    }
}
