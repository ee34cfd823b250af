/*
 * Drives talk sessions end to end under Robolectric. An AppHarness rule provides the app, its
 * container and a backend, a FamilySide links a family member and opens sessions through that
 * backend, and a VoiceChannel carries the member's audio. Each test starts a session with offer,
 * takes the TalkActivity intent the app launched through talkScreen, then polls the
 * TalkController's ui state, the backend's session record, spoken lines and notifications with
 * awaitTrue. microphone() makes every captured sample equal SPOKEN, so audio received on the
 * member's side can be checked sample by sample. link must run before offer, because offer uses
 * the sara field that link sets.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.aldebex.model.SosTrigger
import app.aldebex.network.ApiResult
import app.aldebex.senior.sos.SosState
import org.junit.Assert.assertNull
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import app.aldebex.model.Grant
import app.aldebex.model.Scope
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.model.TalkTicket
import app.aldebex.network.AldebexHttp
import app.aldebex.network.talk.VoiceChannel
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.talk.TalkActivity
import app.aldebex.senior.talk.TalkController.Phase
import app.aldebex.senior.talk.TalkForegroundService
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

/** Jobs of family calls and push-to-talk on the senior's phone, and talk asks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TalkJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    /**
     * The harness rule wraps the compose rule, so the app and backend exist before compose starts
     * and outlive it at teardown.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Used only by the member's VoiceChannel, and closed in close().
     */
    private val http = AldebexHttp.create(debug = false)
    /**
     * SupervisorJob keeps one failed collector or channel job from cancelling the others; the jobs
     * run on IO threads, not on the main looper that awaitTrue advances.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A getter, so each read goes through the harness container as it stands at that moment.
     */
    private val controller get() = harness.container.talk

    private fun str(id: Int, vararg args: Any) = harness.app.getString(id, *args)

    /** Waits for [done], letting the main looper's clock move on as a running app's would. */
    private fun awaitTrue(timeoutMs: Long = 20_000, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // The main looper is paused under Robolectric, so each poll advances its clock by 50 ms;
        // otherwise delayed main-thread work such as timeouts and announcements would never run
        // while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    @Before
    fun microphone() {
        // Granted before onboarding, so the app can post the session notification and open the
        // microphone without a prompt.
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // The senior's voice: every 20 ms read of the microphone holds SPOKEN samples, in real time.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Sleeps one millisecond per 16 samples, so a 320-sample read takes 20 ms and
                    // capture is paced like real hardware instead of returning as fast as it is
                    // called.
                    Thread.sleep(size / 16L)
                    data.fill(SPOKEN, offset, offset + size)
                    return size
                }
            }
        }
        harness.finishOnboarding()
        // Runs before every test, so each test body starts with this setting already off.
        runBlocking { harness.container.settings.update { it.copy(serverHelp = false) } }
    }

    @After
    fun close() {
        // The scope is cancelled before the client is closed, so channel and collector jobs stop
        // before the client they may still use goes away.
        scope.cancel()
        http.close()
    }

    /**
     * Set only by link; any use before link throws UninitializedPropertyAccessException.
     */
    private lateinit var sara: FamilySide

    /** Links Sara with [grant]; the senior's id. */
    private fun link(grant: Scope): String {
        // A new FamilySide on each call, linked with just the one scope switched on, so a test
        // grants exactly what it names.
        sara = FamilySide(harness)
        return sara.linkTo(harness, listOf(Grant.toggle(grant, true)))
    }

    /** Sara starts a session in [mode]; her end of the voice channel is open. */
    private fun offer(seniorId: String, mode: TalkMode): Pair<TalkTicket, VoiceChannel> {
        // The returned ticket carries both the session id that session() looks up and the token
        // that opens the voice channel.
        val ticket = sara.call { talk.start(seniorId, mode) }
        // Uses the test scope, so the channel's work is cancelled by close(), and the wall clock
        // as its time source.
        val channel = VoiceChannel(http, sara.api.voiceUrl("/v1/voice"), ticket.token, scope, System::currentTimeMillis)
        // Started before returning, so the member's end is connected by the time the phone
        // answers.
        channel.start()
        return ticket to channel
    }

    /** The talk screen the offer brought up, as the phone starts it. */
    private fun talkScreen(): Intent {
        // Peeks without consuming, then takes the intent off the queue, so later checks of the
        // started-activity queue no longer see it.
        awaitTrue { shadowOf(harness.app).peekNextStartedActivity()?.component?.className == TalkActivity::class.java.name }
        return shadowOf(harness.app).nextStartedActivity
    }

    /** Whether [text] shows on a screen (the talk screen stands over the home screen). */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * getValue throws if the backend holds no session with that id.
     */
    private fun session(ticket: TalkTicket) = harness.backend.backend.talks.getValue(ticket.session.id).session

    /**
     * A pair, so one assertEquals checks both the end reason and which party ended it.
     */
    private fun ended(ticket: TalkTicket) = session(ticket).let { it.endReason to it.endedBy }

    /**
     * onFirst, because the same text can match more than one node while the talk screen stands
     * over home.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * A getter, so each poll reads the notifications posted so far.
     */
    private val notifications get() = shadowOf(harness.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aCallRingsIsAnsweredByVoiceCarriesAudioBothWaysAndTheFamilyEndsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Voice is started before the offer, so the ringing announcement is captured by
            // spokenByPhone.
            harness.startPhoneVoice()
            val (ticket, family) = offer(link(Scope.CALL_DIRECT), TalkMode.CALL)
            val heard = CopyOnWriteArrayList<ShortArray>()
            // The collector runs on an IO thread while the test thread reads, hence the
            // copy-on-write list.
            scope.launch { family.audio.collect { heard += it } }
            ActivityScenario.launch<TalkActivity>(talkScreen()).use { screen ->
                awaitTrue { controller.ui.value.phase == Phase.RINGING && spokenByPhone().any { "Sara با شما تماس می‌گیرد" in it } }
                screen.onActivity {
                    // The talk screen must show over the lock screen and turn the screen on, or a
                    // ringing call would go unseen.
                    assertTrue(shadowOf(it).showWhenLocked && shadowOf(it).turnScreenOn)
                    // runCatching keeps a failed screenshot from failing the test.
                    runCatching { saveScreenshot(it, File("target/screens/talk-ringing.png")) }
                }
                assertTrue(shows(str(R.string.talk_ringing_call, "Sara")))
                // The foreground service runs with the session's notification.
                val started = shadowOf(harness.app).nextStartedService
                assertEquals(TalkForegroundService::class.java.name, started.component?.className)
                val service = Robolectric.buildService(TalkForegroundService::class.java, started).create().startCommand(0, 1).get()
                assertTrue(shadowOf(service).lastForegroundNotification.extras.getString("android.title")!!.endsWith("Sara"))

                // The debug broadcast delivers the reply as if the phone had heard it; accepting
                // it is what moves the phase to LIVE.
                harness.app.sendBroadcast(Intent(MainActivity.ACTION_DEBUG_HEARD).putExtra("text", "بله"))
                awaitTrue { controller.ui.value.phase == Phase.LIVE && heard.isNotEmpty() }
                assertEquals(TalkState.LIVE, session(ticket).state)
                // The first chunk the member received is all SPOKEN, so microphone samples reach
                // the other side unchanged.
                assertTrue(heard.first().all { it == SPOKEN })
                // Sara's voice reaches the phone's speaker.
                awaitTrue {
                    // A chunk of 640 samples at 8_000 is sent on every poll, not once, so audio
                    // keeps arriving until the phone reports both played frames and hearing.
                    family.sendAudio(ShortArray(640) { 8_000 })
                    controller.ui.value.stats.played > 0 && controller.ui.value.hearing
                }
                screen.onActivity { runCatching { saveScreenshot(it, File("target/screens/talk-live.png")) } }

                // The member ends the call, so the backend must record HANGUP by MEMBER.
                family.send(TalkSignal.End)
                awaitTrue { controller.ui.value.phase == Phase.ENDED && spokenByPhone().any { "Sara گفتگو را تمام کرد" in it } }
                assertEquals(TalkEndReason.HANGUP to TalkParty.MEMBER, ended(ticket))
            }
        }
    }

    @Test
    fun aCallDeclinedOnTheTalkScreenEndsAsDeclined() {
        // No home screen and no phone voice are started here; only the talk screen is needed.
        val (ticket, _) = offer(link(Scope.CALL_DIRECT), TalkMode.CALL)
        ActivityScenario.launch<TalkActivity>(talkScreen()).use {
            awaitTrue { controller.ui.value.phase == Phase.RINGING }
            // Tapping the not-now button declines, which the backend records as DECLINED by
            // SENIOR.
            tap(str(R.string.talk_not_now))
            awaitTrue { session(ticket).state == TalkState.ENDED }
            assertEquals(TalkEndReason.DECLINED to TalkParty.SENIOR, ended(ticket))
        }
    }

    @Test
    fun inQuietHoursACallIsAnnouncedWithoutRingingConnectsAndTheSeniorHangsUp() {
        // The priority interruption filter stands for quiet hours: the session must connect
        // straight to LIVE without a ringing line.
        harness.app.getSystemService(NotificationManager::class.java)!!.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            val (ticket, _) = offer(link(Scope.CALL_DIRECT), TalkMode.CALL)
            ActivityScenario.launch<TalkActivity>(talkScreen()).use {
                awaitTrue { controller.ui.value.phase == Phase.LIVE }
                assertTrue(spokenByPhone().any { "Sara پشت خط است" in it })
                // The second check rejects any ringing line, so the announcement seen above is the
                // only spoken notice.
                assertTrue(spokenByPhone().none { "تماس می‌گیرد" in it })
                tap(str(R.string.talk_hang_up))
                awaitTrue { session(ticket).state == TalkState.ENDED }
                assertEquals(TalkEndReason.HANGUP to TalkParty.SENIOR, ended(ticket))
            }
        }
    }

    @Test
    fun withoutItsGrantNoSessionStartsAndDuringAnSosCountdownTheSeniorIsBusy() {
        val seniorId = link(Scope.CALL_DIRECT)
        // Push-to-talk is not granted: the stand-in refuses it.
        assertTrue(runBlocking { sara.api.talk.start(seniorId, TalkMode.PTT) } is ApiResult.Failure)
        // An SOS countdown makes the phone busy, so the call offered next must be declined by the
        // senior side without a screen.
        harness.container.sos.press(SosTrigger.BUTTON)
        awaitTrue { harness.container.sos.state.value is SosState.Countdown }
        val (ticket, _) = offer(seniorId, TalkMode.CALL)
        awaitTrue { session(ticket).state == TalkState.ENDED }
        // Cancelled only after the session has ended, so the countdown was running throughout the
        // offer.
        harness.container.sos.cancel()
        assertEquals(TalkEndReason.DECLINED to TalkParty.SENIOR, ended(ticket))
        // The refusal is logged under the FanoosTalk tag with a busy reason.
        assertTrue(ShadowLog.getLogsForTag("FanoosTalk").any { it.msg.startsWith("refused: the phone is busy") })
        // Nothing was launched: the busy phone never brought up the talk screen.
        assertNull(shadowOf(harness.app).peekNextStartedActivity())
    }

    @Test
    fun aTalkAskIsNotifiedAndSpokenAndTheSeniorsYesReachesTheStandIn() {
        // The use block returns the notification's content intent, which is relaunched below as if
        // the senior had tapped it.
        val tapped = ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            val seniorId = link(Scope.STATUS_VIEW)
            // The link grants only STATUS_VIEW, and the member asks for VOICE_PTT on top of it.
            sara.call { talk.ask(seniorId, listOf(Scope.VOICE_PTT)) }
            val body = str(R.string.talk_ask_body, "Sara", str(R.string.scope_voice_ptt))
            awaitTrue { notifications.any { it.extras.getString("android.title") == str(R.string.talk_ask_label, "Sara") } }
            awaitTrue { spokenByPhone().any { body in it } }
            // single fails if the ask was posted more than once.
            shadowOf(notifications.single { it.extras.getString("android.title") == str(R.string.talk_ask_label, "Sara") }.contentIntent).savedIntent
        }
        ActivityScenario.launch<MainActivity>(tapped).use { screen ->
            awaitTrue { shows(str(R.string.talk_ask_yes)) }
            screen.onActivity { runCatching { saveScreenshot(it, File("target/screens/talk-ask.png")) } }
            tap(str(R.string.talk_ask_yes))
            // Assumes one link on the backend, and waits until the yes has switched VOICE_PTT on
            // there.
            awaitTrue { harness.backend.backend.links.values.single().grants.any { it.scope == Scope.VOICE_PTT && it.enabled } }
        }
    }

    @Test
    fun pushToTalkHoldingTheButtonTakesTheFloorAndSendsAndReleasingGivesItBack() {
        // A PTT session needs the VOICE_PTT grant, unlike the call tests.
        val (ticket, family) = offer(link(Scope.VOICE_PTT), TalkMode.PTT)
        val heard = CopyOnWriteArrayList<ShortArray>()
        scope.launch { family.audio.collect { heard += it } }
        ActivityScenario.launch<TalkActivity>(talkScreen()).use { screen ->
            awaitTrue { controller.ui.value.phase == Phase.RINGING }
            // Unlike the voice-answered call, this offer is answered by tapping.
            tap(str(R.string.talk_answer))
            awaitTrue { controller.ui.value.phase == Phase.LIVE }
            // Matches either description, because the button's description changes while it is
            // held.
            val button = compose.onNode(hasContentDescription(str(R.string.talk_hold_button)) or hasContentDescription(str(R.string.talk_you_speaking)))
            // A down with no up keeps the button held, so the senior holds the floor until
            // released.
            button.performTouchInput { down(center) }
            awaitTrue { session(ticket).floor == TalkParty.SENIOR && heard.isNotEmpty() }
            screen.onActivity { runCatching { saveScreenshot(it, File("target/screens/talk-ptt.png")) } }
            button.performTouchInput { up() }
            // Release must free the floor on the backend and clear talking on the phone.
            awaitTrue { session(ticket).floor == null && !controller.ui.value.talking }
            // Now Sara may take the floor.
            family.send(TalkSignal.FloorTake)
            awaitTrue { shows(str(R.string.talk_member_speaking, "Sara")) }
        }
    }

    private companion object {
        /**
         * Nonzero and unlike the 8_000 the member sends, so audio from the senior's microphone is
         * told apart from the member's.
         */
        const val SPOKEN: Short = 5_000
    }
}
