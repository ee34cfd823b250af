/*
 * Exercises SyncEngine.flush, the push side of sync, against a real Room outbox held in memory and
 * a FakeRemote that records each call name in order. The engine is wired with real repositories
 * and handlers that share one database, one outbox and a hand-set clock, while location, ringing
 * and prompting are inert objects. One test checks the order in which rows leave the outbox and
 * how a resolve queued before its raise picks up the server id. The other checks that nothing is
 * pushed until the circle is on and a session exists.
 */
package app.aldebex.senior.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.aldebex.model.AppConfig
import app.aldebex.model.Command
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationUpload
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.Mood
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorProfile
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackClaimResponse
import app.aldebex.model.SetupPackPreview
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.model.SosTrigger
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import app.aldebex.network.ApiResult
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.MediaFiles
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.IdPayload
import app.aldebex.senior.data.InMemorySettings
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.SeniorDatabase
import app.aldebex.senior.data.SosResolvePayload
import app.aldebex.senior.family.CommandHandler
import app.aldebex.senior.family.FamilyPrompter
import app.aldebex.senior.family.MessagesRepository
import app.aldebex.senior.family.ProposalProcessor
import app.aldebex.senior.family.Ringer
import app.aldebex.senior.location.LocationSource
import app.aldebex.senior.location.ZoneMonitor
import app.aldebex.senior.remote.SeniorRemote
import java.io.IOException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The push half of the sync against a fake server on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh in-memory database,
     * which close() releases afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, SeniorDatabase::class.java).build()
    /**
     * The test sets this value by hand before each enqueue, so row ages, and the order among rows
     * of equal priority, are chosen by the test and not by real time.
     */
    private val clock = object : Clock {
        var at = 1_000L
        override fun now(): Long = at
    }
    private val remote = FakeRemote()
    private val settings = InMemorySettings()
    /**
     * The config and circle repositories are handed this same outbox, which writes into the table
     * that flush drains through db.outbox().
     */
    private val outbox = Outbox(db.outbox(), clock)
    private val config = ConfigRepository(db, outbox, clock)
    private val circle = CircleRepository(db.circle(), outbox, clock)
    private val location = object : LocationSource {
        override suspend fun currentFix(timeoutMs: Long): LocationFix? = null
        override fun updates(minTimeMs: Long, minDistanceM: Float) = emptyFlow<LocationFix>()
        override fun hasPermission() = false
    }
    private val ringer = object : Ringer {
        override fun ring(commandId: String, fromName: String) = Unit
        override fun stop(found: Boolean) = Unit
    }
    private val prompter = object : FamilyPrompter {
        override fun prompt(command: Command) = Unit
        override fun dismiss(commandId: String) = Unit
    }
    /**
     * Filled by the second-to-last lambda passed to SyncEngine, so the test can see which server
     * SosEvents the engine handed back.
     */
    private val raised = mutableListOf<SosEvent>()
    /**
     * Of the three trailing lambdas, the first does nothing, the second records SOS events, and
     * the third throws, so a heartbeat sent from inside flush would fail the test.
     */
    private val sync = SyncEngine(
        remote,
        db.outbox(),
        outbox,
        config,
        circle,
        CommandHandler(db.commands(), circle, location, outbox, ringer, prompter, clock),
        ProposalProcessor(db.proposals(), circle, config, outbox, clock),
        MessagesRepository(db.messages(), remote, MediaFiles(app), outbox, clock),
        ZoneMonitor(db.zones(), outbox),
        settings,
        Registration(remote, settings, config, "test", null, null),
        MediaFiles(app),
        clock,
        {},
        { raised += it },
        { error("flush sends no heartbeat of its own") },
    )

    @After
    fun close() = db.close()

    @Test
    fun urgentRowsGoFirstThenOldestAndAResolveTakesTheIdOfItsRaise() = runBlocking {
        // Both a senior id and circleEnabled are set here; the second test shows that missing
        // either one yields NOT_REGISTERED.
        settings.update { it.copy(circleEnabled = true, seniorId = "senior-1") }
        // Resolved before the raise reached the server, so the resolve has no server id yet.
        clock.at = 1L
        // Queued at time 1, this is the oldest row, yet it is pushed after the raise, once the
        // raise's answer has supplied the server id it lacks.
        outbox.enqueue("sos.resolve", SosResolvePayload.serializer(), SosResolvePayload("c1", null, SosOutcome.OK))
        clock.at = 2L
        outbox.enqueue("dose.upload", DoseLogUpload.serializer(), DoseLogUpload(emptyList()))
        clock.at = 3L
        outbox.enqueue("mood.log", MoodCheckIn.serializer(), MoodCheckIn("m1", Mood.GOOD, 3L))
        clock.at = 4L
        // Queued last, at time 4, yet pushed first, so SOS raise rows outrank age; its row id and
        // idempotency key both carry the client id c1 that the resolve refers to.
        outbox.enqueue(
            "sos.raise", RaiseSosRequest.serializer(), RaiseSosRequest("c1", 4L, SosTrigger.BUTTON),
            id = "sos:c1", idempotencyKey = "c1",
        )

        assertEquals(FlushOutcome.DONE, sync.flush())
        // Traced order: the raise first, then the remaining rows by enqueue time, that is, the
        // resolve at 1 now addressed to sos-c1, the dose upload at 2 and the mood log at 3.
        assertEquals(listOf("raiseSos", "resolveSos:sos-c1", "uploadDoses", "logMood"), remote.calls)
        // The answer to the raise reaches the callback, so the server-assigned id derived from c1
        // is what gets recorded.
        assertEquals(listOf("sos-c1"), raised.map { it.id })
        // Every row was answered with success, so none remain pending.
        assertEquals(0, db.outbox().pendingCountNow())

        // No answer at all: the run stops and the row waits, with no attempt counted.
        remote.online = false
        // Queued while the fake is offline, so its push gets a NetworkError, meaning no reply from
        // the server at all.
        outbox.enqueue("message.read", IdPayload.serializer(), IdPayload("msg-1"))
        assertEquals(FlushOutcome.OFFLINE, sync.flush())
        assertEquals(0, db.outbox().all().single().attempts)
        // The failed run is also published on the engine's status flow, which reads offline.
        assertEquals(true, sync.status.value.offline)
    }

    @Test
    fun nothingIsPushedWhileTheCircleIsOffOrThereIsNoSession() = runBlocking {
        // One row waits throughout this test; circleEnabled is still false here, so a senior id
        // alone does not allow a push.
        outbox.enqueue("message.read", IdPayload.serializer(), IdPayload("msg-1"))
        settings.update { it.copy(seniorId = "senior-1") }
        assertEquals(FlushOutcome.NOT_REGISTERED, sync.flush())

        settings.update { it.copy(circleEnabled = true) }
        // With the circle on, a missing session still stops the run before any endpoint is called.
        remote.session = false
        assertEquals(FlushOutcome.NOT_REGISTERED, sync.flush())
        // hasSession never appends to calls, so an empty list shows that no push endpoint was
        // reached.
        assertEquals(emptyList<String>(), remote.calls)
        assertEquals(1, db.outbox().pendingCountNow())
        // While the session is missing, the status flow reports the senior as not registered.
        assertEquals(false, sync.status.value.registered)
    }

    /** Answers every push; records the calls in order. */
    private class FakeRemote : SeniorRemote {
        /**
         * Only calls answered through answer() while online are appended, plus every call to
         * missing(), so the list gives the push order.
         */
        val calls = mutableListOf<String>()
        var online = true
        var session = true

        /**
         * When offline, the method returns before recording, so an offline call leaves no entry in
         * calls and yields a network error instead of a server answer.
         */
        private fun <T> answer(call: String, value: T): ApiResult<T> {
            if (!online) return ApiResult.NetworkError(IOException("offline"))
            calls += call
            return ApiResult.Success(value)
        }

        /**
         * Endpoints these tests do not exercise answer with a 404 problem and are recorded even
         * when offline, so any unexpected use would show in calls.
         */
        private fun <T> missing(call: String): ApiResult<T> {
            calls += call
            return ApiResult.Failure(ProblemDetails(404, "http_404"))
        }

        /**
         * Set to false by a test to make flush report NOT_REGISTERED.
         */
        override suspend fun hasSession() = session
        override suspend fun register(request: SeniorRegistrationRequest): ApiResult<SeniorRegistrationResponse> = missing("register")
        override suspend fun profile(): ApiResult<SeniorProfile> = missing("profile")
        override suspend fun updateProfile(request: UpdateSeniorProfileRequest): ApiResult<SeniorProfile> = missing("updateProfile")
        override suspend fun createLinkCode(): ApiResult<LinkCode> = missing("createLinkCode")
        override suspend fun links(): ApiResult<List<Link>> = answer("links", emptyList())
        override suspend fun decideLink(linkId: String, request: LinkDecisionRequest): ApiResult<Link> = missing("decideLink")
        override suspend fun updateGrants(linkId: String, request: UpdateGrantsRequest): ApiResult<Link> = missing("updateGrants")
        override suspend fun revokeLink(linkId: String): ApiResult<Unit> = answer("revokeLink", Unit)
        override suspend fun previewSetupPack(code: String): ApiResult<SetupPackPreview> = missing("previewSetupPack")
        override suspend fun claimSetupPack(code: String, request: SetupPackClaimRequest, idempotencyKey: String): ApiResult<SetupPackClaimResponse> = missing("claimSetupPack")
        override suspend fun config(): ApiResult<SeniorConfig> = missing("config")
        override suspend fun appConfig(): ApiResult<AppConfig> = missing("appConfig")
        /**
         * Acknowledges by echoing the pushed config's own version.
         */
        override suspend fun putConfig(request: PutConfigRequest): ApiResult<ConfigVersionAck> = answer("putConfig", ConfigVersionAck(request.config.version))
        override suspend fun heartbeat(heartbeat: Heartbeat, idempotencyKey: String) = answer("heartbeat", Unit)
        override suspend fun uploadLocations(upload: LocationUpload, idempotencyKey: String) = answer("uploadLocations", Unit)
        override suspend fun zones(): ApiResult<List<SafeZone>> = answer("zones", emptyList())
        override suspend fun reportZoneTransition(report: ZoneTransitionReport, idempotencyKey: String) = answer("reportZoneTransition", Unit)
        override suspend fun uploadDoses(upload: DoseLogUpload, idempotencyKey: String) = answer("uploadDoses", Unit)
        override suspend fun logMood(mood: MoodCheckIn) = answer("logMood", Unit)
        /**
         * The server id is built from the client id, so client id c1 yields sos-c1, the id the
         * queued resolve must then use.
         */
        override suspend fun raiseSos(request: RaiseSosRequest) = answer(
            "raiseSos",
            SosEvent("sos-${request.clientId}", request.clientId, SosStatus.ACTIVE, request.trigger, request.raisedAt),
        )
        /**
         * The id is written into the recorded call name, so a test can check which id the resolve
         * was sent with.
         */
        override suspend fun resolveSos(sosId: String, request: ResolveSosRequest): ApiResult<SosEvent> =
            answer("resolveSos:$sosId", SosEvent(sosId, "c1", SosStatus.RESOLVED, SosTrigger.BUTTON, 0L))
        override suspend fun openCommands(): ApiResult<List<Command>> = answer("openCommands", emptyList())
        override suspend fun updateCommand(commandId: String, request: CommandUpdateRequest): ApiResult<Command> = missing("updateCommand")
        override suspend fun proposals(): ApiResult<List<Proposal>> = answer("proposals", emptyList())
        override suspend fun decideProposal(proposalId: String, request: ProposalDecisionRequest): ApiResult<Proposal> = missing("decideProposal")
        override suspend fun messages(): ApiResult<Page<FamilyMessage>> = answer("messages", Page(emptyList()))
        override suspend fun markMessageRead(messageId: String) = answer("markMessageRead", Unit)
        override suspend fun sendMessage(request: SeniorSendMessageRequest): ApiResult<FamilyMessage> = missing("sendMessage")
        override suspend fun activity(): ApiResult<Page<Event>> = answer("activity", Page(emptyList()))
        override suspend fun uploadMedia(meta: MediaUploadMeta, bytes: ByteArray, idempotencyKey: String): ApiResult<MediaMeta> = missing("uploadMedia")
        override suspend fun downloadMedia(mediaId: String): ApiResult<ByteArray> = missing("downloadMedia")
    }
}
