/*
 * Turns incoming family requests (ring the device, share location, send a photo) into local rows,
 * server status updates and timeline entries. receive stores each new request as RUNNING, then
 * checks the sender's grants and either acts at once, declines, or moves the row to PROMPT and
 * shows a prompt to the senior. Answers arrive later through approveLocation, sendPhoto or
 * decline, which go through activePrompt. Withdrawals, ring completion and closeMissing close the
 * row out. The row's localState (RUNNING, PROMPT, DONE) is the shared state every method reads,
 * and DONE is terminal.
 */
package app.aldebex.senior.family

import app.aldebex.model.Command
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.EventPayload
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationUpload
import app.aldebex.model.Scope
import app.aldebex.model.aldebexJson
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.circle.MemberNames
import app.aldebex.senior.core.Clock
import app.aldebex.senior.data.CommandDao
import app.aldebex.senior.data.CommandRow
import app.aldebex.senior.data.CommandUpdatePayload
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.PhotoCheckinPayload
import app.aldebex.senior.location.LocationSource
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * 受け取った依頼をローカル状態へ持ち込む窓口。
 *
 * 同じ依頼が2回来ても、2回目は何もしない。
 */
class CommandHandler(
    private val dao: CommandDao,
    private val circle: CircleRepository,
    private val location: LocationSource,
    private val outbox: Outbox,
    private val ringer: Ringer,
    private val prompter: FamilyPrompter,
    internal val clock: Clock,
) {
    /**
     * One shared serializer, used both to store a command as row JSON in receive and to read it
     * back in decode, so the two always agree on format.
     */
    private val json = aldebexJson

    /** 断り・失敗のときに送り返す理由コード */
    companion object {
        /**
         * These codes travel as the reason field of the command.update payload that update
         * enqueues.
         */
        const val REASON_NO_FIX = "no_fix"
        const val REASON_NO_PERMISSION = "no_permission"
        const val REASON_LOCATION_NOT_SHARED = "location_not_shared"
        const val REASON_SCOPE = "scope_denied"
        const val REASON_SENIOR_DECLINED = "senior_declined"
        const val REASON_NOT_MEMBER = "link_not_active"
    }

    /** いま本人の返事を待っている依頼。読めない行と期限切れは落とす */
    val prompts: Flow<List<Command>> =
        CommandHandlerMappedFlow(dao.prompts(), this)

    /**
     * Returns null both when no row exists and when the stored JSON cannot be decoded; it does not
     * look at localState.
     */
    suspend fun command(id: String): Command? = dao.get(id)?.let { decode(it) }

    /** 受け取った1件を処理する。冪等で、2回来ても2回目は何もしない */
    suspend fun receive(received: Command) {
        // 知っている相手は今の名前で見せる
        val current = runCatching { MemberNames.labels(circle.linksNow())[received.issuedBy] }.getOrNull()
        // The relabelled copy is what gets stored and shown, so later prompts and timeline entries
        // use the current member label rather than the name sent with the request.
        val command = if (current != null && current != received.issuedByName) {
            received.copy(issuedByName = current)
        } else received
        // Read before any branching, because both the cancellation path and the duplicate guard
        // below depend on whether a row already exists.
        val existing = dao.get(command.id)

        // Uses <=, so a command whose expiresAt equals now counts as expired. A final or expired
        // command seen for the first time is never stored, because existing is null and the method
        // returns.
        if (command.state.isFinal || command.expiresAt <= clock.now()) {
            // 取り消し/期限切れ。まだ畳んでいなければ畳む
            if (existing == null || existing.localState == "DONE") return
            dao.setState(command.id, "DONE")
            prompter.dismiss(command.id)
            // Only a ring still in RUNNING state can be sounding. The stored localState is
            // checked, not the incoming state.
            if (command.type == CommandType.RING && existing.localState == "RUNNING") {
                ringer.stop(false)
            }
            return
        }

        // ここが二重実行の堰
        if (existing != null) return

        // Stored as RUNNING before the grants are checked, so a declined command still leaves a
        // row and a repeat delivery is stopped by the guard above.
        dao.put(
            CommandRow(
                id = command.id,
                type = command.type.name,
                json = json.encodeToString(Command.serializer(), command),
                localState = "RUNNING",
                receivedAt = clock.now(),
            ),
        )
        circle.recordLocal(
            EventPayload.CommandIssued(
                commandId = command.id,
                commandType = command.type,
                memberName = command.issuedByName,
                memberId = command.issuedBy,
            ),
            command.issuedByName,
            command.issuedBy,
        )

        // リンクが生きていなければ断る
        val grants = circle.grantsOf(command.issuedBy)
        // A null grants result is treated as the link no longer being active, and this check
        // happens before any type-specific handling.
        if (grants == null) {
            finish(command, CommandState.DECLINED, reason = REASON_NOT_MEMBER)
            return
        }

        when (command.type) {
            CommandType.RING -> {
                // 鳴らす許可がなければ断る
                if (!grants.isOn(Scope.DEVICE_RING)) {
                    finish(command, CommandState.DECLINED, reason = REASON_SCOPE)
                    return
                }
                // DELIVERED is reported but the row stays RUNNING. It is only closed later by
                // ringFinished, withdrawn, or a final or expired redelivery.
                update(command, CommandState.DELIVERED)
                ringer.ring(command.id, command.issuedByName)
            }

            // The when covers every LocationMode, so a new mode will not compile until it is
            // handled here.
            CommandType.REQUEST_LOCATION -> when (grants.locationMode()) {
                // 自分が決めたモードに従う
                LocationMode.LIVE -> sendLocation(command)
                LocationMode.ASK -> ask(command)
                // 共有していないなら理由付きで断る
                LocationMode.SOS_ONLY, LocationMode.OFF ->
                    finish(command, CommandState.DECLINED, reason = REASON_LOCATION_NOT_SHARED)
            }

            CommandType.REQUEST_PHOTO -> {
                if (!grants.isOn(Scope.PHOTO_REQUEST)) {
                    finish(command, CommandState.DECLINED, reason = REASON_SCOPE)
                } else {
                    ask(command)
                }
            }
        }
    }

    /** 位置の依頼を承諾して送る */
    suspend fun approveLocation(commandId: String): AnswerOutcome {
        // activePrompt has already folded an expired prompt, so EXPIRED covers missing,
        // unreadable, already answered and timed-out requests.
        val command = activePrompt(commandId) ?: return AnswerOutcome.EXPIRED
        prompter.dismiss(commandId)
        // 権限は答えた瞬間の設定で見る
        val mode = circle.grantsOf(command.issuedBy)?.locationMode()
        if (mode != LocationMode.ASK && mode != LocationMode.LIVE) {
            finish(
                command,
                CommandState.DECLINED,
                reason = if (mode == null) REASON_NOT_MEMBER else REASON_LOCATION_NOT_SHARED,
            )
            return AnswerOutcome.NOT_ALLOWED
        }
        // Moves the row out of PROMPT so a second approval fails in activePrompt. sendLocation
        // then always ends in DONE, whether or not it succeeds.
        dao.setState(commandId, "RUNNING")
        return if (sendLocation(command)) AnswerOutcome.SENT else AnswerOutcome.FAILED
    }

    /**
     * 返事待ちの依頼のうち、期限切れのものと、[openIds]に無く[receivedBefore]より前に受け取ったものを畳む。
     *
     * それより後に受け取った依頼は、[openIds]に無くても残す。
     */
    suspend fun closeMissing(openIds: Set<String>, receivedBefore: Long) {
        val now = clock.now()
        dao.promptsNow().forEach { row ->
            val expired = decode(row)?.expiresAt?.let { it <= now } ?: true
            val withdrawnElsewhere = row.id !in openIds && row.receivedAt < receivedBefore
            if (expired || withdrawnElsewhere) {
                // Closes the row locally only. No command.update or timeline entry is sent for
                // rows folded here.
                dao.setState(row.id, "DONE")
                prompter.dismiss(row.id)
            }
        }
    }

    /** 本人が断る */
    suspend fun decline(commandId: String) {
        // The command is decoded first and the row is read again for its state. This path does not
        // require the row to be in PROMPT.
        val command = command(commandId) ?: return
        // 畳み済みの依頼を断りに書き換えない
        if (dao.get(commandId)?.localState == "DONE") return
        prompter.dismiss(commandId)
        finish(
            command,
            CommandState.DECLINED,
            reason = REASON_SENIOR_DECLINED,
        )
    }

    /**
     * 撮った写真を送る。
     *
     * 依頼がまだ返事を待っていて、写真の共有が許されているときだけ[Outbox]に積む。
     * 送れないときは写真のファイルを消す。
     */
    suspend fun sendPhoto(
        commandId: String,
        filePath: String,
        widthPx: Int?,
        heightPx: Int?,
    ): AnswerOutcome {
        // The file is deleted on every path that returns without enqueuing it. Once it is
        // enqueued, the file is left in place.
        val command = activePrompt(commandId)
        if (command == null) {
            // 送れない写真は残さない
            runCatching { File(filePath).delete() }
            return AnswerOutcome.EXPIRED
        }
        prompter.dismiss(commandId)
        // 共有が切れていたら出さない
        val grants = circle.grantsOf(command.issuedBy)
        if (grants == null || !grants.isOn(Scope.PHOTO_REQUEST)) {
            runCatching { File(filePath).delete() }
            finish(
                command,
                CommandState.DECLINED,
                reason = if (grants == null) REASON_NOT_MEMBER else REASON_SCOPE,
            )
            return AnswerOutcome.NOT_ALLOWED
        }

        // The row id is tied to the command id.
        outbox.enqueue(
            "photo.checkin",
            PhotoCheckinPayload.serializer(),
            PhotoCheckinPayload(commandId, filePath, widthPx, heightPx),
            id = "photo:$commandId",
        )
        // Unlike finish, this path sends no command.update. Completion is recorded only locally,
        // while the photo itself goes through the outbox.
        dao.setState(commandId, "DONE")

        // タイムラインに完了を書く
        circle.recordLocal(
            EventPayload.CommandFinished(
                commandId = commandId,
                commandType = command.type,
                state = CommandState.COMPLETED,
                memberName = command.issuedByName,
                memberId = command.issuedBy,
            ),
            command.issuedByName,
            command.issuedBy,
        )
        return AnswerOutcome.SENT
    }

    /**
     * 頼んだ本人が取り下げた。
     *
     * 返信は送らず、タイムラインにも書かない。畳んで、鳴っていれば止めるだけ。
     */
    suspend fun withdrawn(commandId: String) {
        // No answer is sent to the server and nothing is written to the timeline. The row is only
        // closed, and a sounding ring is stopped.
        val row = dao.get(commandId) ?: return
        if (row.localState == "DONE") return
        dao.setState(commandId, "DONE")
        prompter.dismiss(commandId)
        // 鳴っている鳴動だけは止める
        if (row.type == CommandType.RING.name && row.localState == "RUNNING") {
            ringer.stop(false)
        }
    }

    /** 鳴動が終わったら完了を返す */
    suspend fun ringFinished(commandId: String, foundAt: Long?, rangForMs: Long) {
        val command = command(commandId) ?: return
        // Skips a ring that was already closed, for example by withdrawn, so it is not reported as
        // COMPLETED afterwards.
        if (dao.get(commandId)?.localState == "DONE") return
        finish(
            command,
            CommandState.COMPLETED,
            CommandResult.Ring(foundAt = foundAt, rangForMs = rangForMs),
        )
    }

    /** 返事を待っている依頼。無い・読めない・待っていない・期限切れならnull */
    private suspend fun activePrompt(commandId: String): Command? {
        val row = dao.get(commandId) ?: return null
        val command = decode(row) ?: return null
        // Only PROMPT rows are answerable. RUNNING and DONE rows return null even if they have not
        // expired.
        if (row.localState != "PROMPT") return null
        // An expired prompt is closed here as a side effect, so callers report EXPIRED and the
        // prompt disappears.
        if (command.expiresAt <= clock.now()) {
            // 期限切れは畳む
            dao.setState(commandId, "DONE")
            prompter.dismiss(commandId)
            return null
        }
        return command
    }

    private suspend fun ask(command: Command) {
        // The row becomes PROMPT before the prompt is shown, so an answer that arrives immediately
        // is accepted by activePrompt.
        dao.setState(command.id, "PROMPT")
        update(command, CommandState.AWAITING_SENIOR)
        prompter.prompt(command)
    }

    /** 今の位置を[Outbox]に積んで送る。送れたらtrue */
    private suspend fun sendLocation(command: Command): Boolean {
        val fix = location.currentFix()
        if (fix == null) {
            // 位置が取れなければ理由付きで失敗にする
            val reason = if (location.hasPermission()) REASON_NO_FIX else REASON_NO_PERMISSION
            finish(command, CommandState.FAILED, reason = reason)
            return false
        }
        // The location upload is queued before the COMPLETED update, which carries the same fix as
        // its result.
        outbox.enqueue(
            "location.upload",
            LocationUpload.serializer(),
            LocationUpload(
                points = listOf(fix),
                reason = LocationReason.COMMAND,
                commandId = command.id,
            ),
        )
        finish(
            command,
            CommandState.COMPLETED,
            result = CommandResult.Location(fix),
        )
        return true
    }

    /** 畳んで、結果を返し、タイムラインに書く */
    private suspend fun finish(
        command: Command,
        state: CommandState,
        result: CommandResult? = null,
        reason: String? = null,
    ) {
        // Every outcome that goes through finish marks the row DONE before anything is reported,
        // which is what the DONE checks elsewhere rely on.
        dao.setState(command.id, "DONE")
        update(command, state, result, reason)
        // 鳴動なら見つかったかどうかを添える
        circle.recordLocal(
            EventPayload.CommandFinished(
                commandId = command.id,
                commandType = command.type,
                state = state,
                memberName = command.issuedByName,
                memberId = command.issuedBy,
                found = (result as? CommandResult.Ring)?.let { it.foundAt != null },
            ),
            command.issuedByName,
            command.issuedBy,
        )
    }

    /** 依頼の状態をサーバーへ送る */
    private suspend fun update(
        command: Command,
        state: CommandState,
        result: CommandResult? = null,
        reason: String? = null,
    ) {
        // Only queues the status for sending and never changes localState, so callers that close a
        // request must set DONE themselves, as finish does.
        outbox.enqueue(
            "command.update",
            CommandUpdatePayload.serializer(),
            CommandUpdatePayload(
                command.id,
                CommandUpdateRequest(state = state, result = result, reason = reason),
            ),
        )
    }

    /**
     * runCatching turns any decoding failure into null, which callers treat as an unreadable or
     * unusable row.
     */
    internal fun decode(row: CommandRow): Command? = runCatching {
        json.decodeFromString(Command.serializer(), row.json)
    }.getOrNull()
}
