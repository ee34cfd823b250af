/*
 * Runs two VoiceChannel instances, one for each side of a talk session, against an in-process
 * backend over real HTTP. The offered helper walks the whole path a talk needs: register a senior,
 * sign a member in by SMS code, link the two, ask for and grant a talk scope, start a session and
 * read both tickets. The tests then check floor control in push-to-talk, and how the channel's
 * link state goes from OPEN to RECONNECTING and back, then to LOST once the session has ended.
 * Each test gets a fresh backend, HTTP client and coroutine scope, all torn down in stop.
 */
package app.aldebex.network.talk

import app.aldebex.model.AddressForm
import app.aldebex.model.AuthTokens
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.Scope
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.model.TalkTicket
import app.aldebex.network.AldebexApi
import app.aldebex.network.AldebexHttp
import app.aldebex.network.ApiResult
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.TokenStore
import app.aldebex.stubs.backend.BackendStandIn
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** Voice channels of the senior and the member through the backend stand-in's talk relay. */
class VoiceChannelTest {

    /**
     * One in-memory store for each api() call, so the senior and the member hold separate
     * sessions.
     */
    private class MemoryTokens : TokenStore {
        override val flow = MutableStateFlow<AuthTokens?>(null)
        override suspend fun get(): AuthTokens? = flow.value
        override suspend fun set(tokens: AuthTokens?) {
            flow.value = tokens
        }
    }

    private val standIn = BackendStandIn()
    private val http = AldebexHttp.create(debug = false)
    /**
     * SupervisorJob keeps one failing channel coroutine from cancelling the rest; stop cancels the
     * scope to end any channel still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var url: String

    @Before
    fun start() {
        // start returns the base URL that every api and channel in the test uses.
        url = standIn.start()
    }

    @After
    fun stop() {
        // Channel coroutines are cancelled before the client they use is closed and before the
        // backend goes away.
        scope.cancel()
        http.close()
        standIn.stop()
    }

    private fun api() = AldebexApi(http, MutableBaseUrlProvider(url), MemoryTokens())

    /**
     * Turns any result other than success into a test failure that names the result.
     */
    private fun <T> ApiResult<T>.value(): T = (this as? ApiResult.Success)?.value ?: throw AssertionError("expected success, got $this")

    /** A linked senior that granted [scope] when asked, and the member's offer in [mode]: the member's ticket and the senior's. */
    private suspend fun offered(scope: Scope, mode: TalkMode): Triple<AldebexApi, TalkTicket, TalkTicket> {
        val senior = api()
        val seniorId = senior.auth.registerSenior(SeniorRegistrationRequest("install-talk", "Maman Mina", "Mina jan", AddressForm.SHOMA, "1.0"), null).value().senior.id
        val member = api()
        val otp = member.auth.requestOtp("09120000002").value()
        // The backend exposes the SMS code it sent, which the member submits to finish signing in.
        member.auth.verifyOtp(OtpVerifyRequest(otp.otpId, standIn.backend.smsTo("09120000002")!!)).value()
        val link = member.me.claimLink(LinkClaimRequest(senior.device.createLinkCode().value().code, "daughter")).value()
        // The senior's device approves the member's claim on its link code.
        senior.device.decideLink(link.id, LinkDecisionRequest(approve = true)).value()
        member.talk.ask(seniorId, listOf(scope)).value()
        // The senior grants exactly the scope the member asked for, which the session start below
        // relies on.
        senior.talk.answerAsk(link.id, listOf(scope)).value()
        val memberTicket = member.talk.start(seniorId, mode).value()
        // The senior reads its own ticket for the session the member has just started.
        return Triple(senior, memberTicket, senior.talk.current().value()!!)
    }

    private fun AldebexApi.channel(ticket: TalkTicket) =
        VoiceChannel(http, voiceUrl(ticket.voicePath.ifBlank { "/v1/voice" }), ticket.token, scope, System::currentTimeMillis)

    @Test
    fun inPushToTalkOnlyTheFloorsHolderIsHeard() = runBlocking<Unit> {
        val (senior, memberTicket, seniorTicket) = offered(Scope.VOICE_PTT, TalkMode.PTT)
        val seniorEnd = senior.channel(seniorTicket)
        // Both channels are built through the senior's api, which only supplies the base URL; each
        // side is set by its ticket's token.
        val memberEnd = senior.channel(memberTicket)
        seniorEnd.start()
        memberEnd.start()
        // Both links must be open before any signal is sent.
        withTimeout(5_000) {
            seniorEnd.link.first { it == VoiceChannel.Link.OPEN }
            memberEnd.link.first { it == VoiceChannel.Link.OPEN }
        }

        seniorEnd.send(TalkSignal.Accept)
        // Accepting moves the session to LIVE, which the member's side sees.
        withTimeout(5_000) { memberEnd.state.first { it?.state == TalkState.LIVE } }
        memberEnd.send(TalkSignal.FloorTake)
        withTimeout(5_000) { seniorEnd.state.first { it?.floor == TalkParty.MEMBER } }
        // The floor is held, so the senior's take is refused and its audio goes nowhere.
        seniorEnd.send(TalkSignal.FloorTake)
        // Both listeners subscribe before any audio goes out. The member's listener waits only 1.5
        // s because silence is the expected result.
        val atMember = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(1_500) { memberEnd.audio.first() } }
        val atSenior = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { seniorEnd.audio.first() } }
        // A varied sample pattern, so the frame received can only be the member's.
        val spoken = ShortArray(640) { (it * 37 - 9_000).toShort() }
        // The senior's frame is sent too, and must reach no one because the senior does not hold
        // the floor.
        seniorEnd.sendAudio(ShortArray(640) { 1_000 })
        memberEnd.sendAudio(spoken)

        assertArrayEquals(spoken, atSenior.await())
        assertNull(atMember.await())
        // The backend's own session record agrees that the member holds the floor.
        assertEquals(TalkParty.MEMBER, standIn.backend.talks.getValue(seniorTicket.session.id).session.floor)
        seniorEnd.close()
        memberEnd.close()
    }

    @Test
    fun aDroppedLinkReconnectsAndIsLostOnceTheSessionIsOver() = runBlocking<Unit> {
        val (senior, _, seniorTicket) = offered(Scope.CALL_DIRECT, TalkMode.CALL)
        // Kept so the backend can restart on the same port the channel reconnects to.
        val port = URI(url).port
        val channel = senior.channel(seniorTicket)
        channel.start()
        withTimeout(5_000) { channel.link.first { it == VoiceChannel.Link.OPEN } }

        // Stopping the backend drops the socket; the channel must report RECONNECTING, not LOST.
        standIn.stop()
        withTimeout(5_000) { channel.link.first { it == VoiceChannel.Link.RECONNECTING } }
        standIn.start(port)
        // A longer wait, because reconnect attempts may be spaced out.
        withTimeout(10_000) { channel.link.first { it == VoiceChannel.Link.OPEN } }

        // The senior declines through the API, as it does when the channel is not open; the relay
        // then refuses the reconnect and the channel gives up at once.
        senior.talk.endAsSenior(seniorTicket.session.id, true).value()
        // Restarting forces another reconnect, this time after the session is over.
        standIn.stop()
        standIn.start(port)
        // With the session ended, the relay refuses the reconnect and the channel settles on LOST.
        withTimeout(10_000) { channel.link.first { it == VoiceChannel.Link.LOST } }
    }
}
