package app.aldebex.senior.family

import app.aldebex.engine.blueprint.ChangeDescriber
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.EditMode
import app.aldebex.model.EventPayload
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorConfig
import app.aldebex.model.aldebexJson
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.circle.MemberNames
import app.aldebex.senior.core.Clock
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.ProposalDao
import app.aldebex.senior.data.ProposalDecisionPayload
import app.aldebex.senior.data.ProposalRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The senior-side half of config-change proposals.
 *
 * A proposal arrives, is stored and checked against the sender's link and
 * grants, and then one of three things happens: it is applied straight away,
 * it fails, or it is put before the senior and held until they answer.
 *
 * The decision is recorded locally and sent back through the outbox.
 */
class ProposalProcessor(
    private val dao: ProposalDao,
    private val circle: CircleRepository,
    private val config: ConfigRepository,
    private val outbox: Outbox,
    private val clock: Clock,
) {
    /** An awaiting proposal to put before the senior. */
    var onAwaiting: ((PendingProposal) -> Unit)? = null

    /** A proposal came to its end (applied, rejected, failed or closed), with its id. */
    var onClosed: ((String) -> Unit)? = null

    private val json = aldebexJson

    val awaiting: Flow<List<PendingProposal>> = dao.awaiting().map { rows ->
        val cfg = config.snapshot()
        rows.mapNotNull { decode(it)?.let { p -> pending(p, cfg) } }
    }

    /** Every asked proposal, keyed by id, with its plain-language lines. */
    val asked: Flow<Map<String, List<String>>> =
        dao.summaries().map { summaries -> summaries.associate { it.id to it.summary.split('\n') } }

    private fun pending(p: Proposal, cfg: SeniorConfig): PendingProposal = PendingProposal(
        proposal = p,
        summary = ChangeDescriber.summary(p.changes, cfg),
        lines = p.changes.flatMap { change ->
            // The before/after details of this change, described against the given config.
            val details = ChangeDescriber.details(change, cfg, clock.zone())
            ChangeDescriber.describe(change, cfg).mapIndexed { i, text ->
                // The details belong to the first line of their change only.
                ProposalLine(text, if (i == 0) details else emptyList())
            }
        },
    )

    /** One proposal, for its own screen. */
    fun observe(id: String): Flow<Pair<ProposalRow?, Proposal?>> =
        dao.observe(id).map { row -> row to row?.let { decode(it) } }

    /**
     * Receive a proposal, either as it was sent or as it comes back down to update
     * its status. A status that has come to its end closes a proposal that has no
     * decision yet.
     */
    suspend fun receive(received: Proposal) {
        val names = MemberNames.labels(circle.linksNow())
        // Prefer the local label for the sender, falling back to the declared name.
        val p = received.copy(createdByName = names[received.createdBy] ?: received.createdByName)
        val existing = dao.get(p.id)

        // A final status only closes a row still awaiting the senior, and always returns here, so
        // a final status for an unknown proposal stores nothing and a decided row keeps its own
        // state.
        if (p.status.isFinal()) {
            if (existing?.localState == "AWAITING_SENIOR") {
                dao.put(existing.copy(localState = "CLOSED", decidedAt = clock.now()))
                onClosed?.invoke(p.id)
            }
            return
        }
        // Already known here: nothing new to do.
        if (existing != null) return

        // The plain-language lines the senior is asked, kept with the row.
        val lines = pending(p, config.snapshot()).lines.joinToString("\n") { line ->
            if (line.details.isEmpty()) line.text
            else line.text + " — " + line.details.joinToString("؛ ")
        }
        // The row is stored before any check, so every later decide() finds it and keeps its
        // receivedAt and summary.
        dao.put(
            ProposalRow(
                id = p.id,
                json = json.encodeToString(p),
                localState = "AWAITING_SENIOR",
                receivedAt = clock.now(),
                summary = lines.ifBlank { null },
            ),
        )
        circle.recordLocal(
            EventPayload.ProposalCreated(p.id, p.createdByName, p.changes.size, p.requiresApproval, p.createdBy),
            p.createdByName,
            p.createdBy,
        )

        val grants = circle.grantsOf(p.createdBy)
        if (grants == null) {
            // No grants means the sender's link is not active.
            val reason = REASON_NOT_MEMBER
            decide(p, "FAILED", ProposalStatus.FAILED, reason)
            return
        }
        // Re-check against the grants in force now.
        val modes = p.changes.map { c ->
            grants.editMode(c.scope)
        }
        // One denied scope fails the whole proposal; no change is applied on its own.
        if (modes.any { it == EditMode.OFF }) {
            decide(p, "FAILED", ProposalStatus.FAILED, REASON_SCOPE)
            return
        }

        // One scope in ASK is enough to hold every change of the proposal for the senior.
        val needsApproval = p.requiresApproval || modes.any { it == EditMode.ASK }
        if (!needsApproval) {
            apply(p)
            return
        }
        // With no listener the row still waits as AWAITING_SENIOR and shows up through awaiting.
        onAwaiting?.also { show -> show(pending(p, config.snapshot())) }
    }

    /** The senior approves: re-check the grant, apply, then answer the member. */
    suspend fun approve(id: String): Boolean {
        val row = dao.get(id) ?: return false
        // Only a waiting proposal can be approved, so a second tap on an applied, failed or closed
        // one returns false.
        if (row.localState != "AWAITING_SENIOR") return false
        val p = decode(row) ?: return false
        // The grants can have changed while the proposal was waiting.
        val grants = circle.grantsOf(p.createdBy)
        // Only OFF blocks here: the senior's approval stands in for ASK.
        val allowed = grants != null && p.changes.none {
            grants.editMode(it.scope) == EditMode.OFF
        }
        if (!allowed) {
            val reason = if (grants == null) REASON_NOT_MEMBER else REASON_SCOPE
            decide(p, "FAILED", ProposalStatus.FAILED, reason)
            return false
        }
        return apply(p)
    }

    /**
     * Close every proposal that was awaiting an answer BEFORE [receivedBefore]
     * and is not among [pendingIds].
     */
    suspend fun closeMissing(pendingIds: Set<String>, receivedBefore: Long) {
        dao.awaitingNow().forEach { row ->
            if (row.id in pendingIds || row.receivedAt >= receivedBefore) return@forEach
            dao.put(row.copy(localState = "CLOSED", decidedAt = clock.now()))
            onClosed?.invoke(row.id)
        }
    }

    /** The senior refuses: answer the member so the child sees the refusal. */
    suspend fun reject(id: String) {
        val row = dao.get(id) ?: return
        if (row.localState != "AWAITING_SENIOR") return
        val p = decode(row) ?: return
        decide(p, "REJECTED", ProposalStatus.REJECTED, reason = null)
    }

    /**
     * Returns true only when the config accepted every change.
     */
    private suspend fun apply(p: Proposal): Boolean {
        val result = config.applyChanges(p.changes, BlueprintAuthor(BlueprintAuthorKind.FAMILY, p.createdBy, p.createdByName))
        return when (result) {
            is ConfigApplyResult.Applied -> {
                decide(p, "APPLIED", ProposalStatus.APPLIED, reason = null)
                true
            }
            is ConfigApplyResult.Rejected -> {
                // The reason lists the codes of the violations.
                val reason = result.violations.joinToString("; ") { it.code.name }
                decide(p, "FAILED", ProposalStatus.FAILED, reason)
                false
            }
        }
    }

    private suspend fun decide(p: Proposal, local: String, status: ProposalStatus, reason: String?) {
        // Falls back to a fresh row when none is stored, with receivedAt taken as now.
        val row = dao.get(p.id)
            ?: ProposalRow(id = p.id, json = json.encodeToString(p), localState = local, receivedAt = clock.now())
        dao.put(row.copy(localState = local, decidedAt = clock.now(), reason = reason))
        onClosed?.invoke(p.id)

        // The decision goes back through the outbox like any other event.
        outbox.enqueue(
            kind = "proposal.decision",
            serializer = ProposalDecisionPayload.serializer(),
            payload = ProposalDecisionPayload(p.id, status, reason),
            idempotencyKey = "decision:${p.id}",
        )
        circle.recordLocal(
            EventPayload.ProposalDecided(p.id, status, p.createdByName, p.createdBy),
            p.createdByName,
            p.createdBy,
        )
    }

    /**
     * Unreadable JSON gives null, so such rows drop out of awaiting and cannot be approved or
     * rejected.
     */
    private fun decode(row: ProposalRow): Proposal? = runCatching { json.decodeFromString<Proposal>(row.json) }.getOrNull()

    companion object {
        /** Failure reasons sent back with a decision. */
        const val REASON_NOT_MEMBER = "link_not_active"
        const val REASON_SCOPE = "scope_denied"
    }
}
