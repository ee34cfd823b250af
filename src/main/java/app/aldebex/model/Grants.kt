package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a scope is granted: a location mode, an edit mode, or a plain on/off switch. */
@Serializable
enum class ScopeKind { LOCATION, EDIT, TOGGLE }

/**
 * What a family member may see or do. [id] is the wire name, also used in JSON; [kind] says which
 * field of a [Grant] carries the decision.
 */
@Serializable
enum class Scope(val id: String, val kind: ScopeKind) {
    @SerialName("location") LOCATION("location", ScopeKind.LOCATION),
    @SerialName("photo_request") PHOTO_REQUEST("photo_request", ScopeKind.TOGGLE),
    @SerialName("device_ring") DEVICE_RING("device_ring", ScopeKind.TOGGLE),
    @SerialName("contacts_edit") CONTACTS_EDIT("contacts_edit", ScopeKind.EDIT),
    @SerialName("reminders_edit") REMINDERS_EDIT("reminders_edit", ScopeKind.EDIT),
    @SerialName("meds_edit") MEDS_EDIT("meds_edit", ScopeKind.EDIT),
    @SerialName("blueprint_propose") BLUEPRINT_PROPOSE("blueprint_propose", ScopeKind.EDIT),
    @SerialName("modules_toggle") MODULES_TOGGLE("modules_toggle", ScopeKind.EDIT),
    @SerialName("status_view") STATUS_VIEW("status_view", ScopeKind.TOGGLE),
    @SerialName("meds_view") MEDS_VIEW("meds_view", ScopeKind.TOGGLE),
    @SerialName("mood_view") MOOD_VIEW("mood_view", ScopeKind.TOGGLE),
    @SerialName("alerts_sos") ALERTS_SOS("alerts_sos", ScopeKind.TOGGLE),
    @SerialName("album_send") ALBUM_SEND("album_send", ScopeKind.TOGGLE),
    @SerialName("voice_ptt") VOICE_PTT("voice_ptt", ScopeKind.TOGGLE),
    @SerialName("call_direct") CALL_DIRECT("call_direct", ScopeKind.TOGGLE),
    ;

    companion object {
        /** The scope with wire name [id], or null for an unknown one. */
        fun fromId(id: String): Scope? = entries.firstOrNull { it.id == id }
    }
}

/** Who may see the senior's location, and when. */
@Serializable
enum class LocationMode { OFF, SOS_ONLY, ASK, LIVE }

/** How a member's edits in one scope are taken: applied, held for the senior, or refused. */
@Serializable
enum class EditMode { AUTO, ASK, OFF }

/**
 * One scope granted to a member. A [ScopeKind.LOCATION] scope carries [location], an
 * [ScopeKind.EDIT] scope carries [edit]; [enabled] is the on/off switch of a toggle and, after
 * [Grants.normalize], says for the others whether the mode is other than OFF. The grant stops
 * counting at [expiresAt] (epoch ms) when that is set.
 */
@Serializable
data class Grant(
    val scope: Scope,
    val location: LocationMode? = null,
    val edit: EditMode? = null,
    val enabled: Boolean = false,
    val expiresAt: Long? = null,
) {
    companion object {
        /** The location grant in [mode]. */
        fun location(mode: LocationMode): Grant =
            Grant(Scope.LOCATION, location = mode, enabled = mode != LocationMode.OFF)

        /** An edit grant for [scope] in [mode]. */
        fun edit(scope: Scope, mode: EditMode): Grant =
            Grant(scope, edit = mode, enabled = mode != EditMode.OFF)

        /** A toggle grant for [scope], switched [on] or off. */
        fun toggle(scope: Scope, on: Boolean): Grant = Grant(scope, enabled = on)
    }
}

/** Rules over grant lists. */
object Grants {

    /**
     * The canonical form of [grants]: one grant per scope (the last one given wins), in [Scope]
     * order, each shaped by its scope's kind. A location grant keeps only its mode (missing means
     * OFF), an edit grant only its edit mode (missing means OFF), a toggle only its switch; for
     * the first two [Grant.enabled] follows the mode. Expiry is kept as given.
     */
    fun normalize(grants: List<Grant>): List<Grant> =
        grants.associateBy { it.scope }.values
            .map { g ->
                when (g.scope.kind) {
                    ScopeKind.LOCATION -> {
                        val mode = g.location ?: LocationMode.OFF
                        g.copy(location = mode, edit = null, enabled = mode != LocationMode.OFF)
                    }
                    ScopeKind.EDIT -> {
                        val mode = g.edit ?: EditMode.OFF
                        g.copy(location = null, edit = mode, enabled = mode != EditMode.OFF)
                    }
                    ScopeKind.TOGGLE -> g.copy(location = null, edit = null)
                }
            }
            .sortedBy { it.scope.ordinal }

    /**
     * What a new member is offered when their request names nothing: location in an SOS only,
     * status, medications, SOS alerts, album and ringing on, edits held for the senior. Talk
     * scopes are asked for separately.
     */
    fun suggestedForNewMember(): List<Grant> = normalize(
        listOf(
            Grant.location(LocationMode.SOS_ONLY),
            Grant.toggle(Scope.STATUS_VIEW, true),
            Grant.toggle(Scope.MEDS_VIEW, true),
            Grant.toggle(Scope.ALERTS_SOS, true),
            Grant.toggle(Scope.ALBUM_SEND, true),
            Grant.toggle(Scope.DEVICE_RING, true),
            Grant.edit(Scope.CONTACTS_EDIT, EditMode.ASK),
            Grant.edit(Scope.REMINDERS_EDIT, EditMode.ASK),
            Grant.edit(Scope.MEDS_EDIT, EditMode.ASK),
            Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK),
        ),
    )
}

/**
 * The grants of one member as they stand at [now] (epoch ms): a grant whose expiry is at or before
 * [now] no longer counts, and a scope without a grant is off.
 */
class GrantSet(grants: List<Grant>, now: Long = System.currentTimeMillis()) {

    private val active: Map<Scope, Grant> = Grants.normalize(grants)
        .filter { g -> g.expiresAt.let { it == null || it > now } }
        .associateBy { it.scope }

    fun locationMode(): LocationMode = active[Scope.LOCATION]?.location ?: LocationMode.OFF

    fun editMode(scope: Scope): EditMode = active[scope]?.edit ?: EditMode.OFF

    /** True when [scope] is granted at all: a toggle switched on, or a mode other than OFF. */
    fun isOn(scope: Scope): Boolean = active[scope]?.enabled == true
}

/** The talk scopes: push-to-talk and direct calls, granted on their own after the link. */
object TalkScopes {

    val ALL: List<Scope> = listOf(Scope.VOICE_PTT, Scope.CALL_DIRECT)

    fun isTalk(scope: Scope): Boolean = scope in ALL

    /**
     * The talk scopes [link]'s member asked for (switched on in its requested grants) that its
     * grants don't switch on yet, in [ALL] order. Granting them, or the server dropping a refused
     * ask from the request, empties the list.
     */
    fun pendingAsks(link: Link): List<Scope> = ALL.filter { scope ->
        link.requestedGrants.any { it.scope == scope && it.enabled } &&
            link.grants.none { it.scope == scope && it.enabled }
    }
}
