/*
 * Walks the first-run paths of MainActivity under Robolectric. It covers safe mode after a recent
 * crash, onboarding with its own answers, and the family's setup pack entered by its code or
 * opened by a link. Each test prepares state through AppHarness: an onboarding view model with a
 * recorded crash, or a pack created on the backend by a FamilySide. It then launches the activity
 * and drives Compose nodes found by their resource strings. Finally it checks the started intents,
 * the texts on screen and the config the container stored.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ActivityScenario
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.model.SetupPackContents
import app.aldebex.model.SetupPackRequest
import app.aldebex.network.ApiResult
import app.aldebex.senior.R
import app.aldebex.senior.FamilySide
import app.aldebex.senior.onboarding.OnboardingViewModel
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenTexts
import app.aldebex.senior.sos.SosState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start jobs: safe mode after a recent crash; the onboarding walk; the family's setup pack by its code and by its link. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Resolves ids through the app's own resources, so lookups and checks use the same strings the
     * screens render.
     */
    private fun text(id: Int) = harness.app.getString(id)

    /** Onboards with one family contact and records a crash a moment ago. */
    private fun crashedAfterOnboarding() {
        // Set by the finish callback, whose completion the wait below needs.
        var done = false
        OnboardingViewModel(harness.container, SavedStateHandle()).apply {
            addContact("مریم", "09121234567", "دختر")
            finish { done = true }
        }
        // Waits both for the finish callback and for the contact to reach the mirror's safe
        // contacts, the name this class later taps in safe mode.
        harness.idleUntil { done && harness.container.mirror.safeContacts().isNotEmpty() }
        // Five seconds in the past, so a crash is on record shortly before MainActivity starts.
        harness.container.mirror.recordCrash(System.currentTimeMillis() - 5_000)
    }

    @Test
    fun safeModeCallsFamilyAndEmergencyThenLeavesToFullHome() {
        crashedAfterOnboarding()
        shadowOf(harness.app).grantPermissions(Manifest.permission.CALL_PHONE)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            assertTrue(compose.screenTexts().contains(text(R.string.safe_title)))
            scenario.onActivity { saveScreenshot(it, File("target/jobs/safe-mode.png")) }

            compose.onNodeWithText("مریم").performClick()
            // nextStartedActivity removes the intent it returns, so each tap's intent is checked
            // before the next tap.
            val call = shadowOf(harness.app).nextStartedActivity
            // A direct ACTION_CALL to the contact's number, allowed by the CALL_PHONE grant above.
            assertEquals(Intent.ACTION_CALL to "tel:09121234567", call.action to call.dataString)

            compose.onNodeWithText(text(R.string.safe_emergency)).performClick()
            val dial = shadowOf(harness.app).nextStartedActivity
            // Emergency opens the dialer with the number filled in (ACTION_DIAL) instead of
            // calling directly.
            assertEquals(Intent.ACTION_DIAL to "tel:115", dial.action to dial.dataString)

            // Scrolled into view first, as the button may lie below the visible area.
            compose.onNodeWithText(text(R.string.safe_full_home)).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.screenTexts().any { "تماس" in it } }
            // Leaving safe mode for the full home must clear the recorded crash times.
            assertTrue(harness.container.mirror.crashTimes().isEmpty())
            val texts = compose.screenTexts()
            assertTrue(texts.toString(), text(R.string.safe_title) !in texts && texts.any { "تماس" in it })
        }
    }

    @Test
    fun safeModeSosRaisesTheAlarmAndOpensTheSosScreen() {
        crashedAfterOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            compose.onNodeWithContentDescription("کمک فوری").performClick()
            compose.waitUntil(10_000) {
                // Both conditions must hold: the SOS controller has left Idle, and the SOS
                // screen's title is shown.
                harness.container.sos.state.value !is SosState.Idle && text(R.string.sos_title) in compose.screenTexts()
            }
            // Raising SOS from safe mode also clears the crash record.
            assertTrue(harness.container.mirror.crashTimes().isEmpty())
        }
    }

    /** The family member's pack on the stand-in: two people (one the emergency contact), a medicine and a reminder. */
    private fun familyPack(): String = runBlocking {
        // The FamilySide's name is the sender that the preview title must show.
        val sara = FamilySide(harness, "09120000001", "سارا").api
        val contents = SetupPackContents(
            contacts = listOf(Contact("c1", "سارا", "دختر", listOf("09120000001")), Contact("c2", "علی", "پسر", listOf("09120000002"))),
            medications = listOf(MedicationPlan("m1", "متفورمین")),
            reminders = listOf(Reminder("r1", "نوبت دکتر", Schedule(oneOffAt = System.currentTimeMillis() + 86_400_000))),
            emergencyContactId = "c1",
            addressAs = "مادر جان",
        )
        (sara.me.createSetupPack(SetupPackRequest("دختر", contents)) as ApiResult.Success).value.code
    }

    @Test
    fun setupPackByItsCodeFillsTheConfigAndAWrongCodeShowsItsError() {
        val code = familyPack()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.onb_gift)).performScrollTo().performClick()
            val field = compose.onNode(hasSetTextAction())
            // A code that always differs from the real one: 11111111, or 22222222 if the pack
            // happened to get 11111111.
            field.performTextReplacement(if (code == "11111111") "22222222" else "11111111")
            compose.onNodeWithText(text(R.string.gift_check)).performClick()
            // A wrong code shows the not-found error and leaves the same field in place for the
            // second try.
            compose.waitUntil(10_000) { text(R.string.gift_error_not_found) in compose.screenTexts() }

            field.performTextReplacement(code)
            compose.onNodeWithText(text(R.string.gift_check)).performClick()
            // The preview title is formatted with the sender's name and the relation given in
            // SetupPackRequest.
            compose.waitUntil(10_000) { harness.app.getString(R.string.gift_preview_title, "سارا", "دختر") in compose.screenTexts() }
            scenario.onActivity { saveScreenshot(it, File("target/jobs/gift-preview.png")) }
            val texts = compose.screenTexts()
            // Each summary line must appear as the exact formatted string. The two contact names
            // are joined with a Persian comma in pack order.
            for (line in listOf(
                harness.app.getString(R.string.gift_contacts, "سارا، علی"), harness.app.getString(R.string.gift_emergency, "سارا"),
                harness.app.getString(R.string.gift_meds, "متفورمین"), harness.app.getString(R.string.gift_reminders, "نوبت دکتر"),
            )) assertTrue(texts.toString(), line in texts)

            compose.onNodeWithText(text(R.string.gift_accept)).performScrollTo().performClick()
            compose.waitUntil(10_000) { text(R.string.onb_gift_applied) in compose.screenTexts() }
            val config = runBlocking { harness.container.config.snapshot() }
            // Compared as a set, so contact order in the stored config does not matter. Only the
            // contact named by emergencyContactId is marked.
            assertEquals(setOf("سارا" to true, "علی" to false), config.contacts.map { it.name to it.isEmergency }.toSet())
            assertEquals(listOf("متفورمین"), config.medications.map { it.name })
            assertEquals(listOf("نوبت دکتر"), config.reminders.map { it.title })
        }
    }

    @Test
    fun giftLinkOpensTheGiftScreenWithItsCodeFilledIn() {
        // setClass aims the deep link straight at MainActivity, so it is delivered without
        // resolving intent filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("aldebex://gift?code=1234-5678")).setClass(harness.app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForIdle()
            assertTrue(compose.screenTexts().contains(text(R.string.gift_title)))
            // Reads the field's EditableText semantics, which is the value actually in the field
            // rather than a label.
            val typed = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText]
            // Shown in Persian digits, in two groups of four.
            assertEquals("۱۲۳۴-۵۶۷۸", typed.text)
        }
    }

    /**
     * Scrolls before clicking, since an onboarding step's button may sit below the visible area.
     */
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()

    @Test
    fun onboardingWalkWithOwnAnswersStoresItsBlueprintAndOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            tap(R.string.onb_start)
            // The only text field on this step takes the senior's name.
            compose.onNode(hasSetTextAction()).performTextReplacement("منیژه")
            // The address choice expected later as AddressForm.TO.
            tap(R.string.onb_form_to)
            tap(R.string.perm_continue)
            // The contrast choice expected later as ThemeMode.CONTRAST.
            tap(R.string.onb_see_contrast)
            tap(R.string.onb_read_some)
            tap(R.string.perm_continue)
            // The hearing question may or may not be shown. When it is, the bad and slow answers
            // are given, and a voice rate of 0.75 is expected at the end.
            val tts = text(R.string.onb_hear_q) in compose.screenTexts()
            if (tts) {
                tap(R.string.onb_hear_bad)
                tap(R.string.onb_hear_slow)
            }
            tap(R.string.perm_continue)
            tap(R.string.onb_skip_step) // touch: skipping moves on
            tap(R.string.onb_skip_step) // speech: untested
            // Choosing touch over talking is what the final check expects as voiceFirst being
            // false.
            tap(R.string.onb_talk_touch)
            tap(R.string.perm_continue)
            tap(R.string.onb_digital_new)
            // The home choice expected later as Layout.FOCUS.
            tap(R.string.onb_home_four)
            tap(R.string.onb_meds_yes)
            tap(R.string.perm_continue)
            // The contact form's fields by position: name, phone, relation.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextReplacement("رضا")
            fields[1].performTextReplacement("09351234567")
            fields[2].performTextReplacement("پسر")
            tap(R.string.calls_add)
            tap(R.string.perm_continue)
            tap(R.string.onb_finish)
            // Waits until the finishing screen is gone before continuing past the permissions
            // checklist.
            compose.waitUntil(10_000) { text(R.string.onb_finish_title) !in compose.screenTexts() }
            tap(R.string.perm_continue) // the permissions checklist, met after onboarding
            // Home is taken as reached once no heading remains on screen.
            compose.waitUntil(10_000) { compose.onAllNodes(isHeading()).fetchSemanticsNodes().isEmpty() }
            scenario.onActivity { saveScreenshot(it, File("target/jobs/onboarded-home.png")) }

            val config = runBlocking { harness.container.config.snapshot() }
            val bp = config.blueprint
            // All the choices are packed into one list, so a single failure shows every mismatched
            // value. The type scale is only checked to be above 1.
            val got = listOf(bp.theme, bp.layout, bp.voice.voiceFirst, bp.type.scale > 1f, bp.addressForm, config.contacts.map { it.name })
            assertEquals(bp.toString(), listOf(ThemeMode.CONTRAST, Layout.FOCUS, false, true, AddressForm.TO, listOf("رضا")), got)
            // Only when the hearing step appeared does the slow answer have to leave the voice
            // rate at 0.75.
            if (tts) assertEquals(0.75f, bp.voice.rate)
            assertTrue(compose.onAllNodes(hasText("تماس")).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
