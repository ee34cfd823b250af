/*
 * Drives the voice-first app under Robolectric from end to end. Each test onboards through
 * AppHarness and launches MainActivity. It then feeds the senior's speech as ACTION_DEBUG_HEARD
 * broadcasts and the family's actions as FamilySide calls. It polls what the phone said, the
 * captions, the started activities, the notifications or the backend's state until the expected
 * effect appears. Every wait advances the main looper's clock, so delayed work such as a call's
 * cancel window can expire. Tones takes the place of the app's earcon player for the whole class
 * through AldebexApp.overrides, which is set before the first test and reset after the last.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.MessageKind
import app.aldebex.model.ProposalStatus
import app.aldebex.model.QuietHours
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.TimeOfDay
import app.aldebex.network.ApiResult
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.AppContainer
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.MainActivity
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DeviceSettings
import app.aldebex.senior.onWifi
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.see
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.voice.Earcon
import app.aldebex.senior.voice.EarconPlayer
import app.aldebex.senior.voice.SpeakSource
import app.aldebex.senior.voice.VoiceFirstAgentUi
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Announcements of the family's messages, proposals and link requests
 * and of a ringing caller; the captions and error tone when no voice can speak; the assistant's
 * spoken requests and the stand-in's agent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SpeechJobsTest {
    /**
     * Outer rule of the chain, so the harness is set up before the compose rule and torn down
     * after it. Its container, app and backend are what every helper below reaches through.
     */
    private val harness = AppHarness()
    /**
     * An empty rule: the tests launch MainActivity themselves with ActivityScenario, and this rule
     * only supplies the waits and node lookups.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * A getter, so each use reads the container the harness holds at that moment rather than one
     * fixed when the test instance was built.
     */
    private val c get() = harness.container

    /** Waits for [done], letting the main looper's clock move on as a running app's would. */
    private fun awaitTrue(timeoutMs: Long = 10_000, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Each poll moves the shadowed main looper 50 ms ahead. Without this, delayed main-thread
        // work would not run while the test waits, and a condition that depends on a timer could
        // never become true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    /**
     * Delivers [text] in the "text" extra of an ACTION_DEBUG_HEARD broadcast, the route these
     * tests use for what the senior says.
     */
    private fun hear(text: String) =
        harness.app.sendBroadcast(Intent(MainActivity.ACTION_DEBUG_HEARD).putExtra("text", text))

    /**
     * On timeout, the failure lists everything spokenByPhone has recorded so far, so a missing or
     * differently worded phrase shows what was said instead. The waitUntil error is kept as the
     * cause.
     */
    private fun awaitSaid(what: (String) -> Boolean) = runCatching { awaitTrue { spokenByPhone().any(what) } }
        .getOrElse { throw AssertionError("not said; said: ${spokenByPhone()}", it) }

    /**
     * Matches a spoken clock time by its fixed prefix and suffix only, so whatever hour appears
     * between them is accepted.
     */
    private val time: (String) -> Boolean = { it.startsWith("ساعت ") && it.endsWith(" است.") }

    /** Onboarded, voice-first with the phone's own voice (no server help). */
    private fun onboardedOnThePhonesVoice() {
        harness.finishOnboarding()
        // Set after onboarding, so it is the setting the running app sees when its speech is
        // handled by the phone's voice alone.
        runBlocking { c.settings.update { it.copy(serverHelp = false) } }
    }

    private fun addSara() = runBlocking {
        // The senior is the author of this edit. The number is the one that the incoming call, the
        // SMS intent and the call intent in later tests are checked against.
        c.config.applyChanges(
            listOf(ConfigChange.ContactUpsert(Contact("c1", "سارا", phones = listOf("09121234567")))),
            ConfigRepository.SENIOR,
        )
    }

    /** A fresh family member claims a link code of the senior; the request waits for the senior. */
    private fun claimedBy(phone: String, name: String) {
        // The direct cast means a failed link-code request ends the test with a ClassCastException
        // rather than an assertion message.
        val code = runBlocking { (c.remote.createLinkCode() as ApiResult.Success).value.code }
        // A new FamilySide with its own phone and name makes the claim, so the announcement that
        // follows names [name] and not the already linked member.
        FamilySide(harness, phone, name).call { me.claimLink(LinkClaimRequest(code, "son")) }
    }

    @Test
    fun familyMessageProposalsAndALinkRequestAreSpokenAndProposalsAnsweredByVoice() {
        onboardedOnThePhonesVoice()
        val sara = FamilySide(harness)
        // Blueprint proposals are granted in ASK mode, so each proposal waits for the senior's
        // spoken answer before it is decided.
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true), Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK)))
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            // A text is announced with a question, and a spoken yes reads it out.
            sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam maman")) }
            // The announcement must carry both the sender's name and the question whether to read
            // the text aloud. Only after that is the spoken yes sent.
            awaitSaid { "Sara" in it && "بخونم" in it }
            hear("بله")
            awaitSaid { "salam maman" in it }

            // Each proposal is read out; "بله" approves it on the stand-in and "نه" rejects it.
            fun propose(scale: Float) = sara.call {
                // Each call creates a separate proposal holding one blueprint patch that sets the
                // type scale. Its id is then looked up on the backend.
                family.propose(seniorId, CreateProposalRequest(listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTypeScale(scale)))), 0), null)
            }
            // Reads the status straight from the backend's proposal map. It is null until a
            // proposal with that id exists there.
            fun decided(id: String) = harness.backend.backend.proposals[id]?.status
            // A count rather than a presence check, so waiting for 2 needs a new announcement and
            // is not met by the first one still in the list.
            val asked = { spokenByPhone().count { "Sara پیشنهادی فرستاده" in it } }
            val yes = propose(1.3f)
            awaitTrue { asked() == 1 }
            // runCatching keeps a failed screenshot from failing the test.
            it.onActivity { a -> runCatching { saveScreenshot(a, File("target/screens/proposal-spoken.png")) } }
            hear("بله")
            // APPLIED on the backend shows that the spoken yes went all the way through the app to
            // the server, not only that it was heard.
            awaitTrue { decided(yes.id) == ProposalStatus.APPLIED }
            val no = propose(1.6f)
            awaitTrue { asked() == 2 }
            hear("نه")
            awaitTrue { decided(no.id) == ProposalStatus.REJECTED }

            // A third person's link claim, announced by the claimant's name as given here.
            claimedBy("09120000002", "Reza")
            awaitSaid { it.startsWith("Reza می‌خواهد به خانواده بپیوندد") }
        }
    }

    @Test
    fun aRingingCallFromAKnownContactIsSpoken() {
        onboardedOnThePhonesVoice()
        addSara()
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            // Uses the system's phone-state broadcast with the number stored for the contact, so
            // the app can put the contact's name to the caller.
            fun phone(state: String) = harness.app.sendBroadcast(
                Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "09121234567"),
            )
            phone(TelephonyManager.EXTRA_STATE_RINGING)
            // The announcement starts with the stored contact name, not the number.
            awaitSaid { it.startsWith("تماس از سارا.") }
            // Returns the phone state to idle, so the call does not stay ringing while the
            // activity closes.
            phone(TelephonyManager.EXTRA_STATE_IDLE)
        }
    }

    @Test
    fun inQuietHoursFamilyNewsAndCallsAreNotSpoken() {
        // Notifications are permitted here, because the test expects the family news to appear as
        // notifications while nothing is spoken.
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onboardedOnThePhonesVoice()
        addSara()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true)))
        // Quiet hours from an hour before now until an hour after.
        val hour = c.clock.localNow().hour
        runBlocking {
            // No contact or blueprint changes, only the transform that sets quietHours on the
            // senior's config.
            c.config.applyChanges(emptyList(), ConfigRepository.SENIOR) {
                it.copy(quietHours = QuietHours(TimeOfDay((hour + 23) % 24, 0), TimeOfDay((hour + 1) % 24, 59)))
            }
        }
        val notifications = shadowOf(harness.app.getSystemService(NotificationManager::class.java)!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam maman")) }
            claimedBy("09120000002", "Reza")
            harness.app.sendBroadcast(
                Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "09121234567"),
            )
            // Gives the message, the link claim and the ringing call two seconds of main-looper
            // time before notifications and speech are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Both are notified; a spoken command answered after them shows the voice is free.
            awaitTrue { notifications.allNotifications.size >= 2 }
            hear("ساعت چنده")
            // The clock answer is awaited so the check below runs only after the phone's voice has
            // spoken again.
            awaitSaid(time)
            // Checks the family's names and message text as well as the caller's contact name, so
            // neither the news nor the call was spoken.
            assertTrue(spokenByPhone().toString(), spokenByPhone().none { "Sara" in it || "Reza" in it || "salam" in it || "سارا" in it })
        }
    }

    @Test
    fun withoutAPhoneVoiceAFailingStandInLeavesTheCaptionsAndTheErrorTone() {
        // harness.startPhoneVoice is not called in this test, so there is no phone voice to speak.
        harness.onWifi()
        harness.finishOnboarding()
        // A thread-safe list, because the collector started on appScope appends to it while the
        // test thread reads it in the wait below.
        val captions = CopyOnWriteArrayList<String?>()
        // Collecting starts before the activity launches, so no caption emitted while the app
        // comes up is missed. Nulls from the flow are kept and filtered out at the wait.
        c.appScope.launch { c.captions.caption.collect { captions += it } }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Registered, so server help may ask the stand-in; then the stand-in goes away.
            assertTrue(runBlocking { c.enableCircle() })
            harness.backend.stop()
            // Tones is an object that lives across tests, so it is cleared here to make only this
            // request's tones count.
            Tones.played.clear()
            hear("ساعت چنده")
            // A longer timeout, because both the clock answer as a caption and the error tone must
            // show up while the backend is stopped.
            awaitTrue(20_000) { captions.any { it != null && time(it) } && Earcon.ERROR in Tones.played }
            it.onActivity { a -> runCatching { saveScreenshot(a, File("target/screens/captions-only.png")) } }
            // The voice-health state must name captions as the current way of speaking, and the
            // phone's voice must have said nothing.
            assertEquals(SpeakSource.CAPTIONS, c.voiceHealth.value.speaking)
            assertTrue(spokenByPhone().isEmpty())
        }
    }

    @Test
    fun aSpokenMessageAndCallAreCarriedOutAfterTheirConfirmation() {
        // CALL_PHONE is granted, so the app is allowed to start the ACTION_CALL intent awaited
        // below.
        shadowOf(harness.app).grantPermissions(Manifest.permission.CALL_PHONE)
        onboardedOnThePhonesVoice()
        addSara()
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            val started = mutableListOf<Intent>()
            // nextStartedActivity removes each intent it returns, so startedNow drains them into
            // [started] and returns the whole history. Checking only what was drained in one call
            // would lose intents already taken earlier.
            val startedNow = { generateSequence { shadowOf(harness.app).nextStartedActivity }.forEach { started += it }; started }
            // A message is read back and sent only after a spoken yes.
            hear("پیام بده به سارا که دیر میام")
            awaitSaid { "به سارا بگم «دیر میام»؟" in it }
            // Before the spoken yes, no SENDTO intent may have been started.
            assertTrue(startedNow().none { it.action == Intent.ACTION_SENDTO })
            hear("بله")
            // An smsto: URI with the contact's stored number hands the message to an SMS app
            // addressed to that contact.
            awaitTrue { startedNow().any { it.action == Intent.ACTION_SENDTO && it.dataString == "smsto:09121234567" } }
            // A call is announced; silence through its cancel window lets it go ahead.
            hear("به سارا زنگ بزن")
            awaitSaid { it.startsWith("دارم به سارا زنگ می‌زنم.") }
            // Checked right after the announcement, inside the cancel window, so the call must not
            // have started yet.
            assertTrue(startedNow().none { it.action == Intent.ACTION_CALL })
            // A 20-second wait, because awaitTrue's polls keep advancing the looper clock until
            // the cancel window runs out and the call is placed.
            awaitTrue(20_000) { startedNow().any { it.action == Intent.ACTION_CALL && it.dataString == "tel:09121234567" } }
        }
    }

    @Test
    fun withServerHelpARequestGoesThroughTheStandInsAgentAndItsAnswerIsShownAndSpoken() {
        // The backend offers its agent, so a request made with server help is expected to go
        // through it.
        harness.backend.backend.offerAgent = true
        harness.onWifi()
        harness.finishOnboarding()
        // Server help stays on; the phone's voice is chosen so its words can be heard here.
        runBlocking { c.settings.update { it.copy(voiceSource = DeviceSettings.VOICE_PHONE) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            // Registers the device through enableCircle, which has to succeed before server help
            // can ask the backend's agent.
            assertTrue(runBlocking { c.enableCircle() })
            hear("امروز هوا چطوره")
            val answer = "دستیار ابری اینجا در دسترس نیست."
            // Equality, not containment: the phone's voice must say exactly the agent's answer,
            // and the screen must show the same text.
            awaitSaid { it == answer }
            compose.see(answer)
            it.onActivity { a -> runCatching { saveScreenshot(a, File("target/screens/agent-answer.png")) } }

            // The agent's spoken yes/no question counts as confirming only while it is open.
            val ui = c.voiceFirst.ui
            // Runs on the Main dispatcher in its own scope, so the suspending confirm stays open
            // while the test feeds speech. The Deferred carries the yes or no.
            val yes = CoroutineScope(Dispatchers.Main).async { VoiceFirstAgentUi(c.voiceFirst).confirm("به سارا پیام بدم؟") }
            // Waits until the question is posted, so the hear below arrives while it is open.
            awaitTrue { ui.value.question != null }
            assertTrue(ui.value.confirming)
            hear("بله")
            awaitTrue { yes.isCompleted }
            // The spoken yes must resolve confirm to true, and afterwards confirming must be
            // false, so later speech is no longer taken as an answer.
            assertTrue(runBlocking { yes.await() } && !ui.value.confirming)
        }
    }

    /** The app's earcons, recorded: Robolectric's audio track keeps no trace of what it played. */
    object Tones : EarconPlayer {
        override var loud = false
        /**
         * Shared by every test of the class, since Tones is an object. A test that counts tones
         * clears it first.
         */
        val played = CopyOnWriteArrayList<Earcon>()
        override fun play(earcon: Earcon) { played += earcon }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun recordTones() { AldebexApp.overrides = AppContainer.Overrides(earcons = Tones) }

        @AfterClass @JvmStatic
        fun reset() { AldebexApp.overrides = AppContainer.Overrides() }
    }
}
