// The backend stand-in (stubs/backend): a small in-memory replacement of the app's backend, for
// tests and local runs. This file holds its state: accounts, sessions, links and everything the
// senior and the family exchange. Nothing is stored on disk.
package app.aldebex.stubs.backend

import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.AuthTokens
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.DoseLog
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyMessage
import app.aldebex.model.FamilyUser
import app.aldebex.model.Grant
import app.aldebex.model.GrantSet
import app.aldebex.model.Grants
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationReason
import app.aldebex.model.MediaMeta
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.Page
import app.aldebex.model.Proposal
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SafeZone
import app.aldebex.model.Scope
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorProfile
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.model.TalkSession
import app.aldebex.model.ZoneTransitionReport
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** Who a bearer token belongs to: a senior's device or a family member. */
data class Principal(val kind: ActorKind, val id: String)

/** A family member's account; the password is kept as a salted SHA-256 hash. */
class Member(var user: FamilyUser, var passwordHash: String? = null)

/** One access token: its owner, its refresh token and when it stops working. */
class Session(val principal: Principal, val refreshToken: String, var expiresAt: Long)

/** An issued one-time passcode for [phone]. */
class Otp(val phone: String, val code: String, val expiresAt: Long)

/** A senior's link code; a family member's claim uses it up. */
class LinkCodeRecord(val seniorId: String, val expiresAt: Long, var used: Boolean = false)

/** A family member's setup pack under its code. */
class SetupPackRecord(
    val makerId: String,
    val request: SetupPackRequest,
    val createdAt: Long,
    val expiresAt: Long,
    var claimedAt: Long? = null,
)

/** A message and the family member on the other end of it. */
class StoredMessage(var message: FamilyMessage, val memberId: String)

/** A stored blob with the principal that uploaded it. */
class StoredMedia(val meta: MediaMeta, val ownerId: String, val bytes: ByteArray)

class StoredSos(val seniorId: String, var sos: SosEvent)

class StoredFix(val seniorId: String, val fix: LocationFix, val reason: LocationReason, val commandId: String?)

/** A talk session and the voice-channel tokens of its two ends. */
class TalkRecord(val seniorId: String, var session: TalkSession, val memberToken: String, val seniorToken: String)

/**
 * Everything the stand-in holds. Handlers change it only inside [locked], so each request sees
 * and leaves a consistent state. Changes the family (or time) makes to a senior's data are pushed
 * to the senior through [realtime] without blocking; the senior's own calls are not echoed.
 */
class Backend(
    /** How long an access token works, in ms; tests shorten it or expire one on purpose. */
    val accessTokenTtlMs: Long,
    val clock: () -> Long,
) {
    val realtime = RealtimeHub()

    /** Whether /v1/ai/status offers the agent stand-in; a test that asks for it turns this on. */
    @Volatile var offerAgent = false

    val seniors = LinkedHashMap<String, SeniorProfile>()
    val seniorByInstallation = HashMap<String, String>()
    val members = LinkedHashMap<String, Member>()
    val otps = HashMap<String, Otp>()
    private val smsOutbox = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Principal>()

    val linkCodes = HashMap<String, LinkCodeRecord>()
    val links = LinkedHashMap<String, Link>()
    val setupPacks = LinkedHashMap<String, SetupPackRecord>()
    private val codeMisses = HashMap<String, MutableList<Long>>()

    val configs = HashMap<String, SeniorConfig>()
    val commands = LinkedHashMap<String, Command>()
    val proposals = LinkedHashMap<String, Proposal>()
    val messages = ArrayList<StoredMessage>()
    val media = LinkedHashMap<String, StoredMedia>()
    private val events = ArrayList<Pair<String, Event>>()
    val sos = LinkedHashMap<String, StoredSos>()
    val zones = HashMap<String, MutableList<SafeZone>>()
    val fixes = ArrayList<StoredFix>()
    val zoneTransitions = ArrayList<Pair<String, ZoneTransitionReport>>()
    val heartbeats = HashMap<String, Heartbeat>()
    val doses = LinkedHashMap<String, Pair<String, DoseLog>>()
    val moods = LinkedHashMap<String, Pair<String, MoodCheckIn>>()
    val talks = LinkedHashMap<String, TalkRecord>()
    /** The texts the AI read endpoint answered, in order. */
    val reads = ArrayList<String>()
    private val replays = HashMap<String, String>()

    private val random = SecureRandom()

    inline fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    fun now(): Long = clock()

    fun newId(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "")

    /** A random token, URL-safe. */
    fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** [length] random Latin digits. */
    fun digits(length: Int): String = buildString { repeat(length) { append('0' + random.nextInt(10)) } }

    fun hash(password: String, salt: String = digits(16)): String =
        salt + ":" + MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun passwordMatches(stored: String?, password: String): Boolean =
        stored != null && hash(password, stored.substringBefore(':')) == stored

    // --- sessions ------------------------------------------------------------------------------

    fun issueTokens(principal: Principal): AuthTokens {
        val tokens = AuthTokens(newToken(), newToken())
        sessions[tokens.accessToken] = Session(principal, tokens.refreshToken, now() + accessTokenTtlMs)
        refreshTokens[tokens.refreshToken] = principal
        return tokens
    }

    /** The owner of a working [accessToken]; a missing, unknown or expired one is refused with 401. */
    fun principalOf(accessToken: String?): Principal {
        val session = accessToken?.let { sessions[it] }
            ?: problem(401, "unauthorized", "Unauthorized", "Unknown access token")
        if (session.expiresAt <= now()) problem(401, "unauthorized", "Unauthorized", "Access token expired")
        return session.principal
    }

    /** A new pair for [refreshToken], which is used up; its old access token stops working. */
    fun refresh(refreshToken: String): AuthTokens {
        val principal = refreshTokens.remove(refreshToken)
            ?: problem(401, "invalid_refresh_token", "Unauthorized", "Unknown refresh token")
        sessions.values.removeIf { it.refreshToken == refreshToken }
        return issueTokens(principal)
    }

    /** Ends the session of [accessToken], its refresh token with it. */
    fun endSession(accessToken: String) {
        sessions.remove(accessToken)?.let { refreshTokens.remove(it.refreshToken) }
    }

    /** Ends every session of [principal]. */
    fun endSessions(principal: Principal) {
        sessions.values.removeIf { it.principal == principal }
        refreshTokens.values.removeIf { it == principal }
    }

    /** Makes [accessToken] expired now, so its next use is answered with 401. */
    fun expireAccessToken(accessToken: String) = locked {
        sessions[accessToken]?.expiresAt = now()
    }

    /** The last code texted to [phone], as an SMS gateway would deliver it. */
    fun smsTo(phone: String): String? = locked { smsOutbox[phone] }

    fun sendSms(phone: String, code: String) {
        smsOutbox[phone] = code
    }

    // --- codes ---------------------------------------------------------------------------------

    /** Refuses [principalId] with 429 after [MAX_CODE_MISSES] wrong codes within [CODE_MISS_WINDOW_MS]. */
    fun checkCodeAttempts(principalId: String) {
        val misses = codeMisses.getOrPut(principalId) { ArrayList() }
        misses.removeIf { it <= now() - CODE_MISS_WINDOW_MS }
        if (misses.size >= MAX_CODE_MISSES) problem(429, "too_many_attempts", "Too many wrong codes")
    }

    /** Counts a wrong code of [principalId] and refuses it with 404. */
    fun codeMissed(principalId: String): Nothing {
        codeMisses.getOrPut(principalId) { ArrayList() }.add(now())
        problem(404, "code_not_found", "Unknown code")
    }

    // --- links ---------------------------------------------------------------------------------

    fun activeLink(seniorId: String, memberId: String): Link? =
        links.values.firstOrNull { it.seniorId == seniorId && it.memberId == memberId && it.status == LinkStatus.ACTIVE }

    fun seniorOf(seniorId: String): SeniorProfile =
        seniors[seniorId] ?: problem(404, "not_found", "No such senior")

    fun memberOf(memberId: String): Member =
        members[memberId] ?: problem(404, "not_found", "No such member")

    /** A new link of [member] to [senior], as [member] asked for it or as the senior made it. */
    fun newLink(
        senior: SeniorProfile,
        member: Member,
        relationLabel: String,
        status: LinkStatus,
        grants: List<Grant> = emptyList(),
        requestedGrants: List<Grant> = emptyList(),
        note: String? = null,
    ): Link {
        val now = now()
        val phone = member.user.phone
        return Link(
            id = newId("lnk"),
            seniorId = senior.id,
            seniorName = senior.displayName,
            memberId = member.user.id,
            memberName = member.user.displayName,
            memberPhoneMasked = "*".repeat((phone.length - 4).coerceAtLeast(0)) + phone.takeLast(4),
            relationLabel = relationLabel,
            status = status,
            grants = Grants.normalize(grants),
            requestedGrants = Grants.normalize(requestedGrants),
            note = note,
            requestedAt = now,
            updatedAt = now,
            decidedAt = if (status == LinkStatus.PENDING) null else now,
        ).also { links[it.id] = it }
    }

    /**
     * Marks the senior's open commands whose time ran out as expired, tells the senior and logs
     * each as finished.
     */
    fun expireCommands(seniorId: String) {
        commands.values.filter { it.seniorId == seniorId && !it.state.isFinal && it.expiresAt <= now() }.forEach {
            val expired = it.copy(state = CommandState.EXPIRED)
            commands[it.id] = expired
            push(seniorId, RealtimePayload.CommandUpdated(expired))
            log(seniorId, seniorActor(), EventPayload.CommandFinished(it.id, it.type, CommandState.EXPIRED, it.issuedBy, it.issuedByName))
        }
    }

    /**
     * Resolves the senior's SOS [sosId] as [by]; one already resolved is answered as it stands.
     * The family's resolution is pushed to the senior.
     */
    fun resolveSos(seniorId: String, sosId: String, outcome: SosOutcome, by: Actor): SosEvent {
        val stored = sos[sosId]?.takeIf { it.seniorId == seniorId } ?: problem(404, "not_found", "No such SOS")
        if (stored.sos.status == SosStatus.RESOLVED) return stored.sos
        stored.sos = stored.sos.copy(status = SosStatus.RESOLVED, resolvedBy = by, resolvedAt = now(), outcome = outcome)
        if (by.kind == ActorKind.FAMILY) push(seniorId, RealtimePayload.SosUpdated(stored.sos))
        log(seniorId, by, EventPayload.SosResolved(sosId, by.name))
        return stored.sos
    }

    // --- feed and pushes -----------------------------------------------------------------------

    fun push(seniorId: String, payload: RealtimePayload) {
        realtime.push(seniorId, RealtimeEnvelope(now(), payload))
    }

    /**
     * Appends an event to the senior's feed. SOS acks and resolutions go to the SOS feed, the rest
     * to the feed of whoever acted. Like every change, it is pushed to the senior only when the
     * senior did not make it.
     */
    fun log(seniorId: String, actor: Actor, payload: EventPayload) {
        val category = when {
            payload is EventPayload.SosAcked || payload is EventPayload.SosResolved -> EventCategory.SOS
            actor.kind == ActorKind.FAMILY -> EventCategory.FAMILY
            else -> EventCategory.SENIOR
        }
        val event = Event(newId("evt"), seniorId, now(), actor, payload, category)
        events += seniorId to event
        if (actor.kind == ActorKind.FAMILY) push(seniorId, RealtimePayload.EventAppended(event))
    }

    /** The senior's feed, newest first, as [viewerId] sees it. */
    fun feed(seniorId: String, viewerId: String): List<Event> =
        events.filter { it.first == seniorId }.map { it.second.copy(viewerId = viewerId) }.reversed()

    /** Logs [change] of [link] (in its new state) by [actor]. */
    fun logLink(link: Link, actor: Actor, change: LinkChange) =
        log(link.seniorId, actor, EventPayload.LinkChanged(link.id, link.memberId, link.memberName, link.status, change))

    fun seniorActor(): Actor = Actor(ActorKind.SENIOR)

    fun memberActor(member: Member): Actor = Actor(ActorKind.FAMILY, member.user.id, member.user.displayName)

    // --- idempotency ---------------------------------------------------------------------------

    /** The answer body stored under [key], when the operation already ran. */
    fun replay(key: String?): String? = key?.let { replays[it] }

    fun remember(key: String?, body: String) {
        if (key != null) replays[key] = body
    }

    companion object {
        const val MAX_CODE_MISSES = 5
        const val CODE_MISS_WINDOW_MS = 15 * 60_000L
    }
}

/** 403 unless [scope] is granted on this link at [now]. */
fun Link.requireGrant(scope: Scope, now: Long) {
    if (!GrantSet(grants, now).isOn(scope)) problem(403, "scope_not_granted", "The senior has not granted ${scope.id}")
}

/** One page of [items]: the cursor is the offset of the page's first item. */
fun <T> page(items: List<T>, cursor: String?, limit: Int?): Page<T> {
    val from = cursor?.let { it.toIntOrNull() ?: problem(400, "validation_failed", "Bad cursor") } ?: 0
    val size = (limit ?: 50).coerceIn(1, 100)
    val to = (from + size).coerceAtMost(items.size)
    return Page(items.subList(from.coerceAtMost(to), to), if (to < items.size) to.toString() else null)
}
