package app.aldebex.stubs

import app.aldebex.model.AddressForm
import app.aldebex.model.AuthTokens
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.Grant
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.OtpVerifyRequest
import app.aldebex.model.PasswordRegisterRequest
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateMeRequest
import app.aldebex.model.aldebexJson
import app.aldebex.network.AldebexApi
import app.aldebex.network.AldebexHttp
import app.aldebex.network.ApiResult
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.RealtimeClient
import app.aldebex.network.TokenStore
import app.aldebex.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The network library against the running backend stand-in, one job per test. */
class BackendTest {

    private class MemoryTokens : TokenStore {
        override val flow = MutableStateFlow<AuthTokens?>(null)
        override suspend fun get(): AuthTokens? = flow.value
        override suspend fun set(tokens: AuthTokens?) {
            flow.value = tokens
        }
    }

    private val standIn = BackendStandIn()
    private val http = AldebexHttp.create(debug = false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var url: String

    @Before
    fun start() {
        url = standIn.start()
    }

    @After
    fun stop() {
        scope.cancel()
        http.close()
        standIn.stop()
    }

    private fun api(tokens: TokenStore = MemoryTokens()) = AldebexApi(http, MutableBaseUrlProvider(url), tokens)

    private fun <T> ApiResult<T>.value(): T = when (this) {
        is ApiResult.Success -> value
        else -> throw AssertionError("expected success, got $this")
    }

    private fun ApiResult<*>.failure(): ApiResult.Failure = this as? ApiResult.Failure ?: throw AssertionError("expected failure, got $this")

    private fun registration(installationId: String) =
        SeniorRegistrationRequest(installationId, "Maman Mina", "Mina jan", AddressForm.SHOMA, "1.0")

    /** A registered senior (its session in [seniorTokens]) and a member signed in by SMS code, linked. */
    private suspend fun linked(seniorTokens: TokenStore = MemoryTokens()): Triple<AldebexApi, AldebexApi, String> {
        val senior = api(seniorTokens)
        val seniorId = senior.auth.registerSenior(registration("install-linked"), null).value().senior.id
        val member = api()
        val otp = member.auth.requestOtp("09120000001").value()
        member.auth.verifyOtp(OtpVerifyRequest(otp.otpId, standIn.backend.smsTo("09120000001")!!)).value()
        member.me.updateMe(UpdateMeRequest("Sara")).value()
        val code = senior.device.createLinkCode().value().code
        val link = member.me.claimLink(LinkClaimRequest(code, "daughter")).value()
        senior.device.decideLink(link.id, LinkDecisionRequest(approve = true)).value()
        return Triple(senior, member, seniorId)
    }

    @Test
    fun seniorRegistersReadsItsProfileAndStaysOneUnderItsInstallation() = runBlocking {
        val senior = api()
        val registered = senior.auth.registerSenior(registration("install-1"), "install-1").value()

        val profile = senior.device.me().value()
        assertEquals(registered.senior.id, profile.id)
        assertEquals("Maman Mina", profile.displayName)
        assertEquals("Mina jan", profile.addressAs)
        // A repeated registration (lost tokens) is the same senior with a new session.
        val again = api().auth.registerSenior(registration("install-1"), "install-1").value()
        assertEquals(registered.senior.id, again.senior.id)
        assertNotEquals(registered.tokens, again.tokens)
    }

    @Test
    fun memberClaimsTheSeniorsCodeTheSeniorApprovesAndGrantsDecideWhatTheMemberSees() = runBlocking {
        val senior = api()
        val seniorId = senior.auth.registerSenior(registration("install-2"), null).value().senior.id
        val member = api()
        member.auth.registerWithPassword(PasswordRegisterRequest("09121111111", "secret", "Reza")).value()
        val code = senior.device.createLinkCode().value()

        val unknown = member.me.claimLink(LinkClaimRequest("1234567", "son")).failure()
        assertEquals(404, unknown.status)
        assertEquals("code_not_found", unknown.code)

        val claimed = member.me.claimLink(LinkClaimRequest(code.code, "son")).value()
        assertEquals(LinkStatus.PENDING, claimed.status)
        assertEquals(listOf(claimed.id), senior.device.links(LinkStatus.PENDING).value().map { it.id })
        assertEquals(409, member.me.claimLink(LinkClaimRequest(code.code, "son")).failure().status)

        senior.device.decideLink(claimed.id, LinkDecisionRequest(true, listOf(Grant.toggle(Scope.STATUS_VIEW, true)))).value()
        assertEquals(LinkStatus.ACTIVE, member.me.seniors().value().single { it.id == seniorId }.link.status)
        member.family.status(seniorId).value()

        senior.device.updateGrants(claimed.id, UpdateGrantsRequest(listOf(Grant.toggle(Scope.STATUS_VIEW, false)))).value()
        assertEquals("scope_not_granted", member.family.status(seniorId).failure().code)
    }

    @Test
    fun familyChangesArrivePushedToTheSeniorAndItsAnswersReachTheFamily() = runBlocking {
        val seniorTokens = MemoryTokens()
        val (senior, member, seniorId) = linked(seniorTokens)
        val realtime = RealtimeClient(http, MutableBaseUrlProvider(url), seniorTokens, scope, aldebexJson) {
            senior.auth.refreshSession()
        }
        val received = Channel<RealtimeEnvelope>(Channel.UNLIMITED)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { realtime.envelopes.collect { received.send(it) } }
        val connected = scope.async(start = CoroutineStart.UNDISPATCHED) { realtime.connected.first() }
        realtime.start()
        withTimeout(10_000) { connected.await() }

        suspend fun <T : RealtimePayload> next(type: Class<T>): T = withTimeout(10_000) {
            var payload = received.receive().payload
            while (!type.isInstance(payload)) payload = received.receive().payload
            type.cast(payload)
        }

        val sent = member.family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam")).value()
        assertEquals(sent, next(RealtimePayload.MessageReceived::class.java).message)
        senior.device.sendMessage(SeniorSendMessageRequest("c1", sent.fromId, MessageKind.TEXT, "merci"), "c1").value()
        assertEquals(
            listOf(MessageDirection.FROM_SENIOR, MessageDirection.TO_SENIOR),
            member.family.messages(seniorId).value().items.map { it.direction },
        )

        val command = member.family.sendCommand(seniorId, CreateCommandRequest(CommandType.RING), null).value()
        assertEquals(command, next(RealtimePayload.CommandCreated::class.java).command)
        senior.device.updateCommand(command.id, CommandUpdateRequest(CommandState.COMPLETED, CommandResult.Ring(1L, 2_000L))).value()
        assertEquals(CommandState.COMPLETED, member.family.command(seniorId, command.id).value().state)

        val contact = Contact("c-1", "Dr. Karimi", phones = listOf("02100000000"))
        val proposal = member.family.propose(seniorId, CreateProposalRequest(listOf(ConfigChange.ContactUpsert(contact)), 0), null).value()
        assertEquals(proposal, next(RealtimePayload.ProposalCreated::class.java).proposal)
        senior.device.decideProposal(proposal.id, ProposalDecisionRequest(ProposalStatus.APPLIED)).value()
        assertEquals(ProposalStatus.APPLIED, member.family.proposal(seniorId, proposal.id).value().status)
        realtime.stop()
    }

    @Test
    fun mediaUploadedByTheSeniorDownloadsUnchangedForALinkedMember() = runBlocking {
        val (senior, member, seniorId) = linked()
        val photo = ByteArray(300_000) { (it * 31).toByte() }

        val meta = senior.media.upload(MediaUploadMeta(MediaKind.PHOTO, MediaPurpose.CHECKIN, "image/jpeg"), photo, "photo.jpg").value()

        assertEquals(photo.size.toLong(), meta.sizeBytes)
        assertEquals(listOf(meta), member.family.media(seniorId, MediaPurpose.CHECKIN).value().items)
        assertArrayEquals(photo, member.media.download(meta.id).value())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndAForgedOneEndsTheSession() = runBlocking {
        val tokens = MemoryTokens()
        val senior = api(tokens)
        val first = senior.auth.registerSenior(registration("install-3"), null).value().tokens
        standIn.backend.expireAccessToken(first.accessToken)

        senior.device.me().value()
        val renewed = tokens.get()!!
        assertNotEquals(first.accessToken, renewed.accessToken)
        assertNotEquals(first.refreshToken, renewed.refreshToken)

        tokens.set(AuthTokens("forged", "forged"))
        val refused = senior.device.me().failure()
        assertEquals(401, refused.status)
        assertNull(tokens.get())
    }

    @Test
    fun speakAnswersWavAudioOfTheText() = runBlocking {
        val senior = api()
        senior.auth.registerSenior(registration("install-4"), null).value()
        assertTrue("speak" in senior.ai.status().value().features)

        val audio = senior.ai.speak("سلام، حال شما چطور است؟", 1.0f).value()

        assertEquals("RIFF", audio.copyOfRange(0, 4).decodeToString())
        assertEquals("WAVE", audio.copyOfRange(8, 12).decodeToString())
        assertTrue(audio.size > 10_000)
    }
}
