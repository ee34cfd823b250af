/*
 * Keeps the local copy of the senior's circle links and activity log as JSON rows through the dao,
 * and queues each local link mutation in the outbox for a later push. Reads decode rows into Link
 * or Event and drop rows that fail to decode; member, request and live-viewer flows are derived
 * from the one links flow. Each mutation writes the new row first, then enqueues the outbox entry,
 * then records a local activity event. Server refreshes check the outbox's pending link ids so an
 * unpushed local edit stays in place, and activity is stored under a key built by semanticKey.
 */
package app.aldebex.senior.circle

import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.Event
import app.aldebex.model.EventPayload
import app.aldebex.model.Grant
import app.aldebex.model.GrantSet
import app.aldebex.model.Grants
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.aldebexJson
import app.aldebex.senior.core.Clock
import app.aldebex.senior.data.ActivityRow
import app.aldebex.senior.data.CircleDao
import app.aldebex.senior.data.IdPayload
import app.aldebex.senior.data.LinkDecisionPayload
import app.aldebex.senior.data.LinkGrantsPayload
import app.aldebex.senior.data.LinkRow
import app.aldebex.senior.data.Outbox
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

class CircleRepository(
    private val dao: CircleDao,
    private val outbox: Outbox,
    private val clock: Clock,
) {
    private val json = aldebexJson

    /**
     * A row whose JSON no longer decodes is skipped, so one bad row cannot fail the whole flow.
     */
    val links: Flow<List<Link>> = dao.links().map { rows -> rows.mapNotNull(::decode) }
    /**
     * Members are links with ACTIVE status and requests are links with PENDING status; both
     * recompute on every emission of links.
     */
    val members: Flow<List<Link>> = links.map { at -> at.filter { it.status == LinkStatus.ACTIVE } }
    val requests: Flow<List<Link>> = links.map { at -> at.filter { it.status == LinkStatus.PENDING } }

    // A grant's location mode depends on its expiry, so the view is recomputed
    // by the clock as well: emit now, then again just after the next location
    // grant expires, even when nothing in the store changed.
    @OptIn(ExperimentalCoroutinesApi::class)
    val liveViewers: Flow<List<LiveViewer>> = members
        .transformLatest { members ->
            val labels = MemberNames.labels(members)
            // The loop ends through the break below once no location grant expires in the future,
            // and transformLatest cancels it as soon as a new members list arrives.
            while (true) {
                val now = clock.now()
                emit(
                    members
                        .filter { GrantSet(it.grants, now).locationMode() == LocationMode.LIVE }
                        .map { LiveViewer(it.memberId, labels[it.memberId] ?: it.memberName) },
                )
                // Example: with now = 1000 and location expiries 900, 1500 and 3000, the 900 is
                // already past, so the next expiry is 1500.
                val nextExpiry = members
                    .flatMap(Link::grants)
                    .filter { it.scope == Scope.LOCATION }
                    .mapNotNull(Grant::expiresAt)
                    .filter { it > now }
                    .minOrNull() ?: break
                // The extra millisecond makes the wake-up land just after the expiry instant, here
                // at 1501, so the next pass sees that grant as expired.
                delay(nextExpiry - now + 1)
            }
        }
        .distinctUntilChanged()

    /**
     * Activity is decoded the same way as links: rows that fail to decode are dropped.
     */
    val activity: Flow<List<Event>> = dao.activity().map { rows ->
        rows.mapNotNull { row ->
            runCatching { json.decodeFromString(Event.serializer(), row.json) }.getOrNull()
        }
    }

    suspend fun linksNow(): List<Link> = dao.linksNow().mapNotNull(::decode)

    suspend fun link(id: String): Link? = dao.link(id)?.let(::decode)

    /**
     * Only an ACTIVE link counts, and its grants are evaluated at the current clock time; the
     * result is null when the member has no active link.
     */
    suspend fun grantsOf(memberId: String): GrantSet? {
        val link = linksNow().firstOrNull { it.memberId == memberId && it.status == LinkStatus.ACTIVE }
        return link?.let { GrantSet(it.grants, clock.now()) }
    }

    /**
     * Unlike grantsOf, this matches a link of any status and takes the first one found.
     */
    suspend fun memberName(memberId: String): String? =
        linksNow().firstOrNull { it.memberId == memberId }?.memberName

    /**
     * Replace the circle from the server snapshot, but never clobber a row that
     * has an unpushed local mutation: a pending grant edit / revoke / decision
     * stays authoritative until its outbox entry lands, so refresh must not
     * overwrite it with the still-stale server copy. A pending row the server no
     * longer reports is kept too.
     */
    suspend fun replaceFromServer(links: List<Link>) {
        val pending = outbox.pendingLinkIds()
        // With nothing pending, the server snapshot replaces the stored links as is.
        if (pending.isEmpty()) {
            dao.replaceLinks(links.map(::row))
            return
        }
        val local = dao.linksNow().associateBy { it.id }
        val serverIds = links.map { it.id }.toSet()
        val merged = links
            .map { link ->
                val mine = local[link.id]
                // Example: if link A is pending locally and the server sends A and B, the stored A
                // row is kept and B is taken from the server.
                if (mine != null && link.id in pending) mine else row(link)
            }
            .plus(local.values.filter { it.id in pending && it.id !in serverIds })
        dao.replaceLinks(merged)
    }

    /** Fold a server-pushed link change, unless a local unpushed mutation must win. */
    suspend fun upsertFromServer(link: Link) {
        // The whole server change is ignored while this link has a queued local mutation.
        if (link.id !in outbox.pendingLinkIds()) upsert(link)
    }

    suspend fun upsert(link: Link) = dao.putLink(row(link))

    suspend fun approve(link: Link, grants: List<Grant>) {
        // Normalized once, so the stored row and the outbox request carry the same grant list.
        val normalized = Grants.normalize(grants)
        val updated = link.copy(
            status = LinkStatus.ACTIVE,
            grants = normalized,
            updatedAt = clock.now(),
            decidedAt = clock.now(),
        )
        upsert(updated)
        outbox.enqueue(
            "link.decision",
            LinkDecisionPayload.serializer(),
            LinkDecisionPayload(link.id, LinkDecisionRequest(true, normalized)),
        )
        // The event takes identity fields from the link as passed in, with the new status given
        // explicitly.
        logLink(link, LinkStatus.ACTIVE, LinkChange.APPROVED)
    }

    suspend fun reject(link: Link) {
        // A rejection clears all grants, and its request carries only the false decision.
        val updated = link.copy(
            status = LinkStatus.REJECTED,
            grants = emptyList(),
            updatedAt = clock.now(),
            decidedAt = clock.now(),
        )
        upsert(updated)
        outbox.enqueue(
            "link.decision",
            LinkDecisionPayload.serializer(),
            LinkDecisionPayload(link.id, LinkDecisionRequest(false)),
        )
        logLink(link, LinkStatus.REJECTED, LinkChange.REJECTED)
    }

    suspend fun updateGrants(linkId: String, grants: List<Grant>) {
        // An unknown id returns without writing, enqueuing or logging anything.
        val link = link(linkId) ?: return
        val normalized = Grants.normalize(grants)
        val updated = link.copy(grants = normalized, updatedAt = clock.now())
        upsert(updated)
        outbox.enqueue("link.grants", LinkGrantsPayload.serializer(), LinkGrantsPayload(linkId, normalized), "grants:$linkId")
        // Grant edits keep the link's current status in the event.
        logLink(link, link.status, LinkChange.GRANTS_CHANGED)
    }

    suspend fun revoke(linkId: String) {
        val link = link(linkId) ?: return
        // Revoking clears grants as well as setting REVOKED, so the link no longer grants
        // anything.
        val updated = link.copy(status = LinkStatus.REVOKED, grants = emptyList(), updatedAt = clock.now())
        upsert(updated)
        outbox.enqueue("link.revoke", IdPayload.serializer(), IdPayload(linkId), "revoke:$linkId")
        logLink(link, LinkStatus.REVOKED, LinkChange.REVOKED)
    }

    private suspend fun logLink(link: Link, status: LinkStatus, change: LinkChange) {
        recordLocal(EventPayload.LinkChanged(link.id, link.memberId, link.memberName, status, change))
    }

    suspend fun record(event: Event) = dao.putActivity(
        ActivityRow(semanticKey(event), event.at, json.encodeToString(Event.serializer(), event)),
    )

    /**
     * The actor is FAMILY when a name is given and SENIOR otherwise; the random local id makes
     * semanticKey's fallback key unique for each call.
     */
    suspend fun recordLocal(payload: EventPayload, actorName: String? = null, actorId: String? = null) {
        record(
            Event(
                id = "local:${UUID.randomUUID()}",
                viewerId = "",
                at = clock.now(),
                actor = Actor(if (actorName != null) ActorKind.FAMILY else ActorKind.SENIOR, actorId, actorName),
                payload = payload,
            ),
        )
    }

    /**
     * Each event is stored in list order through record, under its semantic key.
     */
    suspend fun mergeActivity(events: List<Event>) {
        events.forEach { record(it) }
    }

    private fun decode(row: LinkRow): Link? =
        runCatching { json.decodeFromString(Link.serializer(), row.json) }.getOrNull()

    private fun row(link: Link) = LinkRow(
        id = link.id,
        status = link.status.name,
        memberId = link.memberId,
        json = json.encodeToString(Link.serializer(), link),
        updatedAt = link.updatedAt,
    )

    companion object {
        // Events about the same command, proposal or acknowledgement step get the same key; any
        // payload type not listed falls back to the event's own id.
        fun semanticKey(e: Event): String = when (val p = e.payload) {
            is EventPayload.CommandIssued -> "cmd:${p.commandId}:issued"
            is EventPayload.CommandFinished -> "cmd:${p.commandId}:${p.state}"
            is EventPayload.ProposalCreated -> "prp:${p.proposalId}:created"
            is EventPayload.ProposalDecided -> "prp:${p.proposalId}:${p.status}"
            is EventPayload.LinkChanged -> {
                // Only grant edits are bucketed by minute: at = 125000 gives minute 2, so the key
                // is "lnk:<id>:GRANTS_CHANGED:2", while every other link change uses 0 and so has
                // one key per link and change kind.
                val minute = if (p.change == LinkChange.GRANTS_CHANGED) e.at / 60_000 else 0
                "lnk:${p.linkId}:${p.change}:$minute"
            }
            is EventPayload.SosAcked -> "sos:${p.sosId}:ack:${p.memberId}"
            is EventPayload.ZoneChanged -> "zone:${p.zoneId}:${p.change}:${e.at / 60_000}"
            else -> "evt:${e.id}"
        }
    }
}
