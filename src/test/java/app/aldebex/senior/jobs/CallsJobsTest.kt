/*
 * Runs MainActivity under Robolectric with an AppHarness and drives the calls, contacts and
 * messages screens by tapping semantics nodes. It then checks the intents the app starts and the
 * data held by the repository and the harness backend. Setup goes through the harness before
 * launch: onboarding is finished and contacts are seeded through ConfigRepository.applyChanges as
 * the senior. Timed steps advance by idling the main looper one second at a time, and waits poll
 * the screen texts for up to ten seconds. Started activities are read from the shadow application,
 * which is cleared before each checked step so only that step's intent is seen.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.screenTexts
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.syncNow
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Jobs of calls, contacts and messages, each reached through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class CallsJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    /**
     * The harness is the outer rule, so it is ready before the Compose rule starts and still
     * running after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val app get() = harness.app

    /**
     * Resolves a string resource with its format arguments, so the expected texts follow the app's
     * own strings.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Advances the main looper n times by one simulated second each, so delayed work such as a
     * countdown runs step by step.
     */
    private fun seconds(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** A tap through the node's click action, so bars drawn over the screen can't take it. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Polls all nodes, unmerged children included, for a substring match. On timeout the assertion
     * error lists every text on screen.
     */
    private fun waitForText(s: String) = try {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(s, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("«$s» not in ${compose.screenTexts()}", e)
    }

    /**
     * Taps only a node that both shows the yes text and can be clicked, skipping nodes that merely
     * contain it.
     */
    private fun yes() = compose.onNode(hasText("بله") and hasClickAction()).tap()

    /**
     * Pops the next started activity; null when nothing was started since the last clear or pop.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Opens the calls screen through the first node with its title, then waits until the
     * add-contact button shows.
     */
    private fun openCalls() {
        compose.onAllNodesWithText(text(R.string.calls_title)).onFirst().tap()
        waitForText(text(R.string.calls_add))
    }

    /** Onboarded, with two contacts. */
    private fun twoContacts() {
        harness.finishOnboarding()
        // Contacts are written directly through the repository as the senior, in order 0 and 1,
        // before the activity starts.
        runBlocking {
            harness.container.config.applyChanges(
                listOf(
                    ConfigChange.ContactUpsert(Contact(id = "c1", name = "سارا", phones = listOf("09121234567"), order = 0)),
                    ConfigChange.ContactUpsert(Contact(id = "c2", name = "رضا", phones = listOf("09127654321"), order = 1)),
                ),
                ConfigRepository.SENIOR,
            )
        }
    }

    @Test
    fun callAContact() {
        twoContacts()
        // With CALL_PHONE granted, a contact call is expected as a direct call intent rather than
        // the dialer.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The list accepts writes from the collecting coroutine while the test reads it.
        val captions = java.util.concurrent.CopyOnWriteArrayList<String?>()
        harness.container.appScope.launch { harness.container.captions.caption.collect { captions += it } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            harness.startPhoneVoice()
            openCalls()
            // Drops activities started so far, so started() sees only the call.
            shadowOf(app).clearNextStartedActivities()
            // Tapping a contact announces the call (spoken and captioned), counts down and then
            // calls its number.
            compose.onNodeWithText("سارا").tap()
            val announce = text(R.string.calls_announce, "سارا")
            waitForText(announce)
            // The caption and the phone's speech can lag behind the screen text, so the harness
            // idles until both hold the announcement.
            harness.idleUntil { announce in captions && announce in spokenByPhone() }
            // Six seconds cover the countdown, which starts at five on the cancel button, so the
            // call has been placed by then.
            seconds(6)
            started()!!.let {
                assertEquals(Intent.ACTION_CALL, it.action)
                assertEquals("tel:09121234567", it.dataString)
            }
            // Keypad, without CALL_PHONE: too short is refused, a typed number opens the dialer,
            // an emergency number opens the dialer only.
            shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
            compose.onNodeWithText(text(R.string.calls_other_number)).tap()
            // Each digit is tapped on the clickable key showing its Persian form; onLast picks the
            // last match when the digit appears more than once.
            fun type(digits: String) = digits.forEach {
                compose.onAllNodes(hasText(PersianDigits.toPersian(it.toString())) and hasClickAction()).onLast().tap()
            }
            type("12")
            // Two digits are too short, so the call button stays disabled.
            compose.onAllNodesWithText(text(R.string.call)).onLast().assertIsNotEnabled()
            type("345")
            compose.onAllNodesWithText(text(R.string.call)).onLast().tap()
            // A typed number asks for confirmation first; after yes, without CALL_PHONE, it must
            // open the dialer.
            waitForText("بله")
            yes()
            compose.waitForIdle()
            started()!!.let {
                assertEquals(Intent.ACTION_DIAL, it.action)
                assertEquals("tel:12345", it.dataString)
            }
            // With CALL_PHONE granted, 115 still only opens the dialer.
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            compose.onNodeWithText(text(R.string.calls_other_number)).tap()
            // No confirmation is tapped here: the emergency number goes straight to the dialer,
            // even with the permission.
            type("115")
            compose.onAllNodesWithText(text(R.string.call)).onLast().tap()
            compose.waitForIdle()
            started()!!.let {
                assertEquals(Intent.ACTION_DIAL, it.action)
                assertEquals("tel:115", it.dataString)
            }
        }
    }

    @Test
    fun cancelAndLeavingStopTheCall() {
        twoContacts()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCalls()
            shadowOf(app).clearNextStartedActivities()
            // Cancel stops the countdown: nothing is called.
            compose.onNodeWithText("رضا").tap()
            waitForText(text(R.string.calls_announce, "رضا"))
            // The cancel button's text carries the remaining count, five at the start, in Persian
            // digits.
            compose.onNodeWithText(text(R.string.cancel_countdown, "۵"), substring = true).tap()
            seconds(6)
            // Passes whether nothing was started or the started intent has no data.
            assertNull(started()?.dataString)
            // Leaving the screen during the countdown cancels it.
            compose.onNodeWithText("رضا").tap()
            waitForText(text(R.string.calls_announce, "رضا"))
            // Back is sent through the activity's dispatcher, as the system back gesture would
            // send it.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            seconds(6)
            assertNull(started()?.dataString)
        }
    }

    @Test
    fun contacts() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            openCalls()
            fun add(name: String, relation: String, phone: String, emergency: Boolean) {
                // The first contact starts as an emergency contact, the next ones not.
                compose.onNodeWithText(text(R.string.calls_add)).tap()
                waitForText(text(R.string.contact_name))
                compose.onNodeWithText(text(R.string.contact_name)).performTextInput(name)
                compose.onNodeWithText(text(R.string.contact_relation)).performTextInput(relation)
                compose.onNodeWithText(text(R.string.contact_phone)).performScrollTo().performTextInput(phone)
                // onNode requires exactly one toggle on the form, the emergency switch; its
                // starting state depends on whether a contact already exists.
                compose.onNode(isToggleable()).performScrollTo().apply { if (emergency) assertIsOn() else assertIsOff() }
                compose.onNodeWithText(text(R.string.save)).tap()
                waitForText(text(R.string.calls_add))
                waitForText(name)
            }
            // The phone is typed in Persian digits with spaces, and the check below expects it
            // saved as plain ASCII digits without spaces.
            add("سارا", "دختر", "۰۹۱۲ ۱۲۳ ۴۵۶۷", emergency = true)
            add("رضا", "برادر", "۰۹۳۵۱۱۱۲۲۲۲", emergency = false)
            val saved = runBlocking { harness.container.config.contactsNow() }.map { it.contact }
            assertEquals(listOf("سارا", "رضا"), saved.map { it.name })
            assertEquals(listOf(listOf("09121234567"), listOf("09351112222")), saved.map { it.phones })
            assertEquals(listOf("دختر", "برادر"), saved.map { it.relation })
            assertEquals(listOf(true, false), saved.map { it.isEmergency })

            // Edit one.
            compose.onAllNodesWithContentDescription(text(R.string.edit))[1].tap()
            waitForText(text(R.string.contact_edit_title_existing, "رضا"))
            compose.onNodeWithText("رضا").performTextReplacement("رضا احمدی")
            compose.onNodeWithText(text(R.string.save)).tap()
            waitForText(text(R.string.calls_add))
            waitForText("رضا احمدی")

            // Delete it: the button, then both confirmations.
            fun pressDelete(name: String) {
                // Only two contacts exist at this point, so the first name maps to index 0 and any
                // other name to index 1.
                compose.onAllNodesWithContentDescription(text(R.string.edit))[if (name == "سارا") 0 else 1].tap()
                waitForText(text(R.string.contact_edit_title_existing, name))
                compose.onNodeWithText(text(R.string.delete)).tap()
                waitForText(text(R.string.contact_delete_confirm, name))
                yes()
                waitForText(text(R.string.contact_delete_confirm_2, name))
                yes()
            }
            pressDelete("رضا احمدی")
            waitForText(text(R.string.calls_add))
            // Waits until no text still contains the old name, so the deleted contact is gone from
            // the list.
            compose.waitUntil(10_000) { compose.screenTexts().none { "رضا" in it } }
            // The last emergency contact can't be deleted.
            pressDelete("سارا")
            // Deleting the only emergency contact shows an error, and the repository keeps the
            // contact.
            waitForText(text(R.string.contact_error_last_emergency))
            assertEquals(listOf("سارا"), runBlocking { harness.container.config.contactsNow() }.map { it.contact.name })

            // The changes wait in the outbox; after a sync the stand-in holds them.
            assertTrue(runBlocking { harness.container.database.outbox().pendingCountNow() } > 0)
            harness.syncNow()
            // Reads the backend's stored config under its lock; single expects exactly one config
            // there.
            val remote = harness.backend.backend.let { b -> b.locked { b.configs.values.single().contacts } }
            assertEquals(listOf("سارا" to listOf("09121234567")), remote.map { it.name to it.phones })
        }
    }

    @Test
    fun messages() {
        twoContacts()
        // The phone has a speech recogniser, and the app may use the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recogniser service is registered with the speech interface filter, so the app finds
        // speech recognition available.
        val recogniser = ComponentName("com.example.speech", "com.example.speech.Recogniser")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(recogniser)
            addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            compose.onAllNodesWithText("پیام").onFirst().tap()
            waitForText(text(R.string.msg_text_label))
            compose.onNodeWithText("سارا").tap()
            // An empty text is refused.
            compose.onNodeWithText(text(R.string.send)).tap()
            waitForText(text(R.string.msg_empty))
            // Typed, then dictated.
            compose.onNodeWithText(text(R.string.msg_text_label)).performScrollTo().performTextInput("سلام")
            compose.onNodeWithContentDescription("حرف بزنید").tap()
            // The recogniser is created when the mic is tapped; results can be injected only once
            // it exists.
            harness.idleUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val heard = Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("فردا می‌آیم"))
            }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
            // The dictated words are appended to the typed text after a space.
            waitForText("سلام فردا می‌آیم")
            // Read back, then confirmed (twice where the blueprint asks for double confirmation).
            compose.onNodeWithText(text(R.string.msg_read_back)).tap()
            // Read-back speaks the full message through the phone voice.
            harness.idleUntil { spokenByPhone().any { "سلام فردا می‌آیم" in it } }
            shadowOf(app).clearNextStartedActivities()
            compose.onNodeWithText(text(R.string.send)).tap()
            // Each yes reads the blueprint first: wait for the SMS, or for the second step's counter.
            fun sent() = shadowOf(app).peekNextStartedActivity() != null
            yes()
            // The blueprint decides whether one or two confirmations are asked; the second step
            // shows a 2 / 2 counter, so the test waits for either outcome.
            harness.idleUntil { sent() || compose.onAllNodesWithText("۲ / ۲").fetchSemanticsNodes().isNotEmpty() }
            if (!sent()) {
                yes()
                harness.idleUntil { sent() }
            }
            started()!!.let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals("smsto:09121234567", it.dataString)
                // The message travels as the sms_body extra of a smsto intent to the contact's
                // phone.
                assertEquals("سلام فردا می‌آیم", it.getStringExtra("sms_body"))
            }
        }
    }
}
