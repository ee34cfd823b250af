// The backend stand-in (stubs/backend): the talk voice relay. The senior and the family member of a
// session each open a WebSocket at the voice path with their ticket's token; the relay pairs the
// two, keeps the session's state from the signals they send and forwards signals and audio between
// them.
package app.aldebex.stubs.backend

import app.aldebex.model.EventPayload
import app.aldebex.model.RealtimePayload
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.model.aldebexJson
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The voice path of every ticket: the tickets carry a blank path, which the app reads as this one. */
private const val VOICE_PATH = "/v1/voice"

/** How long a dropped end has to come back before the session ends as [TalkEndReason.CONNECTION_LOST]. */
private const val VOICE_RECONNECT_GRACE_MS = 20_000L

/** The open voice sockets of one session, one per end, and the timers of ends that dropped. */
private class VoiceRoom {
    val sockets = ConcurrentHashMap<TalkParty, DefaultWebSocketServerSession>()
    val dropped = ConcurrentHashMap<TalkParty, Job>()

    fun other(party: TalkParty): DefaultWebSocketServerSession? =
        sockets[if (party == TalkParty.SENIOR) TalkParty.MEMBER else TalkParty.SENIOR]
}

private val VoiceEnd = AttributeKey<Pair<TalkRecord, TalkParty>>("voice.end")

/**
 * The relay at [VOICE_PATH]. The handshake carries a ticket's token as bearer and is refused before
 * the upgrade with 401 for an unknown token and 410 once the session has ended, so the app stops
 * reconnecting. On opening, the end gets the session as it stands.
 *
 * Text frames: a `{"type":"ping","at":…}` is answered with the same object typed `pong`; a
 * [TalkSignal] changes the session (accept makes it live, the floor is taken only when free and
 * given back only by its holder, busy/decline/end/sos end it) and is passed on to the other end;
 * each change goes to both ends as the session's JSON. Binary frames (audio) reach the other end
 * only while the session is live, and in push-to-talk only from the floor's holder.
 */
fun Route.talkRelay(backend: Backend) {
    val rooms = ConcurrentHashMap<String, VoiceRoom>()
    route(VOICE_PATH) {
        (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
            val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
            val end = backend.locked {
                val talk = backend.talks.values.firstOrNull { it.seniorToken == token || it.memberToken == token }
                    ?: problem(401, "unauthorized", "Unknown voice token")
                if (talk.session.state == TalkState.ENDED) problem(410, "talk_ended", "The session has ended")
                talk to if (talk.seniorToken == token) TalkParty.SENIOR else TalkParty.MEMBER
            }
            call.attributes.put(VoiceEnd, end)
        }
        webSocket {
            val (talk, party) = call.attributes[VoiceEnd]
            val sessionId = talk.session.id
            val room = rooms.computeIfAbsent(sessionId) { VoiceRoom() }
            room.sockets[party] = this
            room.dropped.remove(party)?.cancel()
            send(sessionFrame(backend.locked { talk.session }))
            try {
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Binary -> {
                            val s = backend.locked { talk.session }
                            val mayTalk = s.state == TalkState.LIVE && (s.mode == TalkMode.CALL || s.floor == party)
                            if (mayTalk) room.other(party)?.send(Frame.Binary(true, frame.data))
                        }
                        is Frame.Text -> {
                            val text = frame.readText()
                            val obj = runCatching { aldebexJson.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                            if (obj["type"]?.jsonPrimitive?.content == "ping") {
                                send(Frame.Text(JsonObject(obj + ("type" to JsonPrimitive("pong"))).toString()))
                                continue
                            }
                            val signal = runCatching { aldebexJson.decodeFromJsonElement(TalkSignal.serializer(), obj) }.getOrNull() ?: continue
                            val (before, after) = backend.locked {
                                val before = talk.session
                                backend.applySignal(talk, party, signal)
                                before to talk.session
                            }
                            room.other(party)?.send(Frame.Text(text))
                            if (after != before) room.broadcast(after)
                            if (after.state == TalkState.ENDED) {
                                rooms.remove(sessionId)
                                room.closeAll()
                            }
                        }
                        else -> Unit
                    }
                }
            } finally {
                // A dropped end may come back; the session ends only when it does not in time.
                if (room.sockets.remove(party, this) && rooms[sessionId] === room) {
                    room.dropped[party] = call.application.launch {
                        delay(VOICE_RECONNECT_GRACE_MS)
                        if (room.sockets[party] != null) return@launch
                        val ended = backend.locked {
                            if (talk.session.state == TalkState.ENDED) null
                            else backend.finishTalk(talk, TalkEndReason.CONNECTION_LOST, party).let { talk.session }
                        } ?: return@launch
                        rooms.remove(sessionId)
                        room.broadcast(ended)
                        room.closeAll()
                    }
                }
            }
        }
    }
}

/** Applies [party]'s [signal] to [talk]'s session; ringing and announcing change nothing. */
private fun Backend.applySignal(talk: TalkRecord, party: TalkParty, signal: TalkSignal) {
    val s = talk.session
    if (s.state == TalkState.ENDED) return
    when (signal) {
        TalkSignal.Accept ->
            if (party == TalkParty.SENIOR && s.state == TalkState.OFFERED) {
                talk.session = s.copy(state = TalkState.LIVE, liveAt = now(), floor = null)
            }
        TalkSignal.FloorTake ->
            if (s.state == TalkState.LIVE && s.mode == TalkMode.PTT && s.floor == null) talk.session = s.copy(floor = party)
        TalkSignal.FloorRelease ->
            if (s.floor == party) talk.session = s.copy(floor = null)
        TalkSignal.Busy, TalkSignal.Decline ->
            finishTalk(talk, if (s.state == TalkState.OFFERED) TalkEndReason.DECLINED else TalkEndReason.HANGUP, party)
        TalkSignal.End -> finishTalk(talk, TalkEndReason.HANGUP, party)
        TalkSignal.Sos -> finishTalk(talk, TalkEndReason.SOS, party)
        TalkSignal.Ringing, TalkSignal.Announcing -> Unit
    }
}

/**
 * Ends [talk] for [reason], ended by [by], and puts the finished session into the feed. The senior
 * hears of an end it did not make over realtime as well, in case its voice socket is gone.
 */
private fun Backend.finishTalk(talk: TalkRecord, reason: TalkEndReason, by: TalkParty) {
    val session = talk.session
    talk.session = session.copy(state = TalkState.ENDED, endReason = reason, endedBy = by)
    if (by == TalkParty.MEMBER || reason == TalkEndReason.CONNECTION_LOST) {
        push(talk.seniorId, RealtimePayload.TalkUpdated(talk.session))
    }
    val actor = if (by == TalkParty.SENIOR) seniorActor() else memberActor(memberOf(session.memberId))
    val liveAt = session.liveAt
    log(
        talk.seniorId,
        actor,
        EventPayload.TalkSessionLogged(session.id, session.memberId, session.memberName, session.mode, liveAt != null, liveAt?.let { now() - it } ?: 0L),
    )
}

private fun sessionFrame(session: TalkSession): Frame =
    Frame.Text(aldebexJson.encodeToString(TalkSession.serializer(), session))

private suspend fun VoiceRoom.broadcast(session: TalkSession) {
    sockets.values.forEach { runCatching { it.send(sessionFrame(session)) } }
}

private suspend fun VoiceRoom.closeAll() {
    dropped.values.forEach { it.cancel() }
    sockets.values.forEach { runCatching { it.close(CloseReason(CloseReason.Codes.NORMAL, "session ended")) } }
}
