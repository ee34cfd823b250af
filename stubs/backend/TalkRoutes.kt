// The backend stand-in (stubs/backend): talk sessions and talk asks, family and senior side. A
// started session is offered to the senior over realtime with the senior's voice token; the voice
// relay itself (the WebSocket at the ticket's voice path) is in TalkRelay.kt.
package app.aldebex.stubs.backend

import app.aldebex.model.Actor
import app.aldebex.model.EventPayload
import app.aldebex.model.Grant
import app.aldebex.model.GrantSet
import app.aldebex.model.Grants
import app.aldebex.model.Link
import app.aldebex.model.LinkStatus
import app.aldebex.model.RealtimePayload
import app.aldebex.model.Scope
import app.aldebex.model.SosStatus
import app.aldebex.model.StartTalkRequest
import app.aldebex.model.TalkAccessChange
import app.aldebex.model.TalkAskAnswer
import app.aldebex.model.TalkAskRequest
import app.aldebex.model.TalkAvailability
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkEndRequest
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkScopes
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkState
import app.aldebex.model.TalkTicket
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

private fun Backend.availability(link: Link): TalkAvailability =
    TalkAvailability(TalkScopes.ALL.filter { GrantSet(link.grants, now()).isOn(it) }, TalkScopes.pendingAsks(link))

/** The calling member, its active link to the senior of the path and that senior's session [sessionId]. */
private fun Backend.memberTalk(call: ApplicationCall): Triple<Member, Link, TalkRecord> {
    val member = memberOf(call)
    val seniorId = call.parameters["seniorId"]!!
    val link = activeLink(seniorId, member.user.id) ?: problem(403, "not_linked", "No active link to this senior")
    val talk = talks[call.parameters["sessionId"]]?.takeIf { it.seniorId == seniorId && it.session.memberId == member.user.id }
        ?: problem(404, "not_found", "No such session")
    return Triple(member, link, talk)
}

/**
 * Ends [talk] for [by]; an ended session is answered as it stands. The senior's refusal of an
 * offer is a decline, any other end a hang-up. The finished session goes into the feed.
 */
private fun Backend.endTalk(talk: TalkRecord, by: TalkParty, decline: Boolean, actor: Actor): TalkSession {
    val session = talk.session
    if (session.state == TalkState.ENDED) return session
    val reason = if (decline && session.state == TalkState.OFFERED) TalkEndReason.DECLINED else TalkEndReason.HANGUP
    talk.session = session.copy(state = TalkState.ENDED, endReason = reason, endedBy = by)
    if (by == TalkParty.MEMBER) push(talk.seniorId, RealtimePayload.TalkUpdated(talk.session))
    val liveAt = session.liveAt
    log(
        talk.seniorId,
        actor,
        EventPayload.TalkSessionLogged(
            session.id, session.memberId, session.memberName, session.mode, liveAt != null, liveAt?.let { now() - it } ?: 0L,
        ),
    )
    return talk.session
}

fun Route.talkRoutes(backend: Backend) {
    get("/v1/seniors/{seniorId}/talk") {
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                val link = backend.activeLink(call.parameters["seniorId"]!!, member.user.id)
                    ?: problem(403, "not_linked", "No active link to this senior")
                backend.availability(link)
            },
        )
    }

    // The ask goes into the link's requested grants until the senior answers it.
    post("/v1/seniors/{seniorId}/talk/ask") {
        val request = call.body<TalkAskRequest>()
        if (request.scopes.isEmpty() || !request.scopes.all(TalkScopes::isTalk)) {
            problem(400, "validation_failed", "Only talk scopes can be asked for")
        }
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                val link = backend.activeLink(call.parameters["seniorId"]!!, member.user.id)
                    ?: problem(403, "not_linked", "No active link to this senior")
                val asked = link.copy(
                    requestedGrants = Grants.normalize(link.requestedGrants + request.scopes.map { Grant.toggle(it, true) }),
                    updatedAt = backend.now(),
                )
                backend.links[link.id] = asked
                backend.push(link.seniorId, RealtimePayload.LinkUpdated(asked))
                backend.log(
                    link.seniorId,
                    backend.memberActor(member),
                    EventPayload.TalkAccessChanged(
                        member.user.id, member.user.displayName, TalkAccessChange.ASKED, request.scopes.map { it.id },
                    ),
                )
                backend.availability(asked)
            },
        )
    }

    // One session per senior at a time; the member's mode needs its talk scope.
    post("/v1/seniors/{seniorId}/talk/sessions") {
        val request = call.body<StartTalkRequest>()
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                val seniorId = call.parameters["seniorId"]!!
                val link = backend.activeLink(seniorId, member.user.id) ?: problem(403, "not_linked", "No active link to this senior")
                val scope = if (request.mode == TalkMode.PTT) Scope.VOICE_PTT else Scope.CALL_DIRECT
                link.requireGrant(scope, backend.now())
                if (backend.talks.values.any { it.seniorId == seniorId && it.session.state != TalkState.ENDED }) {
                    problem(409, "talk_busy", "The senior is in another session")
                }
                val session = TalkSession(
                    id = backend.newId("talk"),
                    memberId = member.user.id,
                    memberName = member.user.displayName,
                    relationLabel = link.relationLabel,
                    mode = request.mode,
                    state = TalkState.OFFERED,
                    duringSos = backend.sos.values.any { it.seniorId == seniorId && it.sos.status == SosStatus.ACTIVE },
                )
                val talk = TalkRecord(seniorId, session, backend.newToken(), backend.newToken())
                backend.talks[session.id] = talk
                backend.push(seniorId, RealtimePayload.TalkOffered(TalkTicket(session, talk.seniorToken)))
                TalkTicket(session, talk.memberToken)
            },
            HttpStatusCode.Created,
        )
    }

    get("/v1/seniors/{seniorId}/talk/sessions/{sessionId}") {
        call.reply(backend.locked { backend.memberTalk(call).third.session })
    }

    post("/v1/seniors/{seniorId}/talk/sessions/{sessionId}/end") {
        call.reply(
            backend.locked {
                val (member, _, talk) = backend.memberTalk(call)
                backend.endTalk(talk, TalkParty.MEMBER, decline = false, backend.memberActor(member))
            },
        )
    }

    // The session offered to or held by the senior, with the senior's token; 204 when none.
    get("/v1/senior/talk/current") {
        val ticket = backend.locked {
            val seniorId = backend.seniorIdOf(call)
            backend.talks.values.lastOrNull { it.seniorId == seniorId && it.session.state != TalkState.ENDED }
                ?.let { TalkTicket(it.session, it.seniorToken) }
        }
        if (ticket == null) call.reply(Unit) else call.reply(ticket)
    }

    post("/v1/senior/talk/sessions/{sessionId}/end") {
        val request = call.body<TalkEndRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val talk = backend.talks[call.parameters["sessionId"]]?.takeIf { it.seniorId == seniorId }
                    ?: problem(404, "not_found", "No such session")
                backend.endTalk(talk, TalkParty.SENIOR, request.decline, backend.seniorActor())
            },
        )
    }

    // The senior grants exactly the listed talk scopes; the asks it leaves out are dropped.
    post("/v1/senior/links/{id}/talk-ask") {
        val answer = call.body<TalkAskAnswer>()
        if (!answer.grant.all(TalkScopes::isTalk)) problem(400, "validation_failed", "Only talk scopes can be granted here")
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val link = backend.links[call.parameters["id"]]?.takeIf { it.seniorId == seniorId }
                    ?: problem(404, "not_found", "No such link")
                if (link.status != LinkStatus.ACTIVE) problem(409, "link_not_active", "Only an active link has grants")
                val asked = TalkScopes.pendingAsks(link)
                val answered = link.copy(
                    grants = Grants.normalize(link.grants + TalkScopes.ALL.map { Grant.toggle(it, it in answer.grant) }),
                    requestedGrants = link.requestedGrants.filterNot { TalkScopes.isTalk(it.scope) && it.scope !in answer.grant },
                    updatedAt = backend.now(),
                )
                backend.links[link.id] = answered
                val declined = asked - answer.grant.toSet()
                fun logAccess(change: TalkAccessChange, scopes: List<Scope>) = backend.log(
                    seniorId,
                    backend.seniorActor(),
                    EventPayload.TalkAccessChanged(link.memberId, link.memberName, change, scopes.map { it.id }),
                )
                if (answer.grant.isNotEmpty()) logAccess(TalkAccessChange.GRANTED, answer.grant)
                if (declined.isNotEmpty()) logAccess(TalkAccessChange.DECLINED, declined)
                answered
            },
        )
    }
}
