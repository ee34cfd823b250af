/*
 * Drives the settings screen through the real MainActivity under Robolectric and checks each
 * change in two places: in the stored blueprint or settings, read straight from the container's
 * flows, and in what the screen then draws or speaks. Every test completes onboarding first, one
 * of them through OnboardingViewModel directly. Each then launches the activity and reaches
 * settings by tapping home's more and settings labels. All waits go through awaitTrue, which moves
 * the main looper's clock on at each poll, because the stores and the screen update after a tap
 * rather than during it. Labels are looked up by their resource strings, so the tests follow the
 * app's own texts.
 */
package app.aldebex.senior.jobs

import android.app.AlarmManager
import android.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.aldebex.model.ThemeMode
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import app.aldebex.engine.blueprint.Labels
import app.aldebex.model.AddressForm
import app.aldebex.model.Layout
import app.aldebex.engine.blueprint.Need
import androidx.lifecycle.SavedStateHandle
import app.aldebex.senior.onboarding.OnboardingViewModel
import app.aldebex.senior.screenTexts
import app.aldebex.senior.see
import org.junit.Assert.assertEquals
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.brokenWords
import app.aldebex.senior.settings.ThirdParty
import app.aldebex.engine.blueprint.TypeScales
import org.robolectric.shadows.ShadowToast
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenBitmap
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings screen, reached from home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    /**
     * Listed first in the rule chain below, so the app and its container exist before the compose
     * rule starts and are torn down only after it finishes.
     */
    private val harness = AppHarness()
    /**
     * The empty compose rule sets no content of its own. It attaches to whatever MainActivity
     * composes once ActivityScenario launches it, and its effects run on Dispatchers.Main.
     */
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    /** Waits for [done], letting the main looper's clock move on as a running app's would. */
    private fun awaitTrue(timeoutMs: Long, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Each poll moves the main looper on by 50 ms, so posted delays such as debounces, frames
        // and timers elapse between checks. waitUntil throws once timeoutMs passes without done()
        // returning true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Takes the first node with the label, because the same text may appear more than once. It
     * scrolls that node into view before clicking, since rows lower in settings can lie outside
     * the viewport.
     */
    private fun tap(label: String) = compose.onAllNodesWithText(label).onFirst().performScrollTo().performClick()

    /** Flips the switch named [title]. */
    private fun flip(title: String) = compose.onNode(isToggleable() and hasContentDescription(title)).performScrollTo().performClick()

    /**
     * Reads the current blueprint as the flow's first emission, blocking the test thread until
     * there is one.
     */
    private fun blueprint() = runBlocking { harness.container.config.blueprint.first() }

    /**
     * Reads the stored settings the same way; these hold serverHelp and voiceSource, which the
     * first test checks.
     */
    private fun settings() = runBlocking { harness.container.settings.settings.first() }

    /**
     * Returns the height, in root coordinates, of the first node with the label. A larger type
     * scale makes the text grow, and this height with it.
     */
    private fun heightOf(label: String) =
        compose.onAllNodesWithText(label).onFirst().fetchSemanticsNode().boundsInRoot.height

    @Test
    fun textSizeThemeSpeedAndSwitchesChangeTheBlueprintAndTheScreenFollows() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            harness.startPhoneVoice()
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_settings))
            // The voice speed section's title is used as a probe: it is present once settings has
            // composed, and its height measures the text scale.
            val section = harness.app.getString(R.string.settings_voice_speed)
            awaitTrue(10_000) { compose.onAllNodesWithText(section).fetchSemanticsNodes().isNotEmpty() }
            val before = heightOf(section)

            // This is the ×1.5 size button, labelled in Persian digits as the screen shows it. The
            // wait needs the blueprint to hold 1.5f and the probe to have grown taller than
            // before.
            tap("×۱٫۵")
            awaitTrue(10_000) { blueprint().type.scale == 1.5f && heightOf(section) > before }

            // Samples the pixel 4 px from the left edge at half the screen's height, taken from a
            // bitmap of the activity on its main thread, as a sample of the background colour.
            fun background(): Int {
                var pixel = 0
                scenario.onActivity { pixel = screenBitmap(it).run { getPixel(4, height / 2) } }
                return pixel
            }
            val warm = background()
            tap(harness.app.getString(R.string.settings_theme_contrast))
            // The contrast theme must make the sampled background darker than the warm one.
            // luminance adds the three channels, so white scores 765 and black scores 0.
            awaitTrue(10_000) { blueprint().theme == ThemeMode.CONTRAST && luminance(background()) < luminance(warm) }

            // The switches flip and are stored: in the blueprint, and server help in the settings.
            val was = blueprint().voice
            flip(harness.app.getString(R.string.voice_auto_read))
            flip(harness.app.getString(R.string.voice_boost))
            // Server help must be off afterwards, so this flip is expected to turn it from on to
            // off. With it off, choosing the phone source must be stored as "phone".
            flip(harness.app.getString(R.string.voice_server_help))
            tap(harness.app.getString(R.string.voice_source_phone))
            awaitTrue(10_000) {
                blueprint().voice.let { it.autoRead != was.autoRead && it.volumeBoost != was.volumeBoost } &&
                    settings().let { !it.serverHelp && it.voiceSource == "phone" }
            }
            // Voice first is flipped on its own, only after the other switches are confirmed
            // stored, and it is checked against the same snapshot.
            flip(harness.app.getString(R.string.voice_first))
            awaitTrue(10_000) { blueprint().voice.voiceFirst != was.voiceFirst }

            // The speed sample is spoken by the phone's voice (server help is off now).
            tap(harness.app.getString(R.string.settings_voice_slow))
            // Slow is stored as rate 0.75. Only after that is the sample line expected among what
            // the phone's engine has spoken.
            awaitTrue(10_000) { blueprint().voice.rate == 0.75f }
            awaitTrue(10_000) { spokenByPhone().contains(harness.app.getString(R.string.settings_voice_test)) }
            // Writes a screenshot under target/jobs for viewing; nothing is asserted on it.
            scenario.onActivity { saveScreenshot(it, File("target/jobs/settings.png")) }
        }
    }

    @Test
    fun debugScreenSeedsDemoDataSetsATestAlarmAndSyncsTheOutbox() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_settings))
            tap(harness.app.getString(R.string.settings_debug))
            val config = harness.container.config
            // The test alarm: a reminder ten seconds out, and its alarm set with the alarm manager.
            val pressed = harness.container.clock.now()
            tap(harness.app.getString(R.string.settings_debug_alarm))
            val title = harness.app.getString(R.string.settings_debug_alarm_title)
            // Polls the reminders until the debug alarm's reminder, found by its title, is stored.
            awaitTrue(10_000) { runBlocking { config.remindersNow() }.any { it.title == title } }
            // oneOffAt is the one-off time in milliseconds. The alarm manager's entry must match
            // it exactly below.
            val at = runBlocking { config.remindersNow() }.first { it.title == title }.schedule.oneOffAt!!
            // The clock is read before the tap, so the reminder falls ten seconds after some
            // moment at or after pressed. The two seconds of slack cover the delay before the tap
            // is handled. Example: pressed at 1 000 000 and handled 300 ms later gives 1 010 300,
            // which is inside 1 010 000..1 012 000.
            assertTrue(at - pressed in 10_000L..12_000L)
            awaitTrue(10_000) { ShadowToast.getTextOfLatestToast() == harness.app.getString(R.string.settings_debug_alarm_done) }
            val alarms = shadowOf(harness.app.getSystemService(AlarmManager::class.java))
            // Robolectric's alarm manager shadow records every alarm that is set; one of them must
            // trigger at exactly the reminder's time.
            awaitTrue(10_000) { alarms.scheduledAlarms.any { it.triggerAtTime == at } }

            // "Sync now" registers with the stand-in and empties the outbox into it.
            tap(harness.app.getString(R.string.settings_debug_sync))
            // Done when the outbox has no pending changes and some config on the backend, read
            // under its lock, carries the alarm's reminder. Together these show the sync delivered
            // it.
            awaitTrue(20_000) {
                runBlocking { harness.container.outbox.pending.first() } == 0 &&
                    harness.backend.backend.locked { harness.backend.backend.configs.values.any { c -> c.reminders.any { it.title == title } } }
            }

            // Demo data fills contacts, medicines and reminders (and opens the demo family's request).
            tap(harness.app.getString(R.string.settings_debug_demo))
            // Waits until contacts, medicines and reminders are all non-empty. The reminders
            // already hold the test alarm, so that part of the check is met before the demo data
            // arrives.
            awaitTrue(10_000) {
                runBlocking { config.contactsNow().isNotEmpty() && config.medicationsNow().isNotEmpty() && config.remindersNow().isNotEmpty() }
            }
        }
    }

    @Test
    fun layoutAndNameChangeTheBlueprintAndHistoryUndoesTheLast() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            harness.startPhoneVoice()
            // The home tiles' labels. Counting how many of them the screen shows gives a number
            // that a layout change is expected to alter.
            val tiles = listOf("تماس", "پیام", "داروها", "امروز", "خواندن", "آلبوم", "خانواده")
            fun tilesShown() = compose.screenTexts().count { it in tiles }
            val shownBefore = tilesShown()
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_settings))
            val first = blueprint()
            // Picks the first layout, in declaration order, that differs from the current one, so
            // the tap always changes something. Labels.layout gives the text its button shows.
            val other = Layout.entries.first { it != first.layout }
            tap(Labels.layout(other))
            awaitTrue(10_000) { blueprint().layout == other }

            // Name and address form, saved from their own screen.
            tap(harness.app.getString(R.string.settings_name))
            // onNode fails unless exactly one node has a set-text action, so this replaces the
            // whole text of the name screen's single field.
            compose.onNode(hasSetTextAction()).performTextReplacement("مریم")
            // Chooses the TO address form before saving, so name and form change in one save.
            tap(harness.app.getString(R.string.onb_form_to))
            tap(harness.app.getString(R.string.save))
            awaitTrue(10_000) { blueprint().let { it.addressAs == "مریم" && it.addressForm == AddressForm.TO } }
            compose.see("مریم")

            // Home follows the layout, and the reader's spoken arrival line says "تو".
            back(scenario); back(scenario)
            // The two backs leave the name screen and then settings, returning to home. There the
            // tile count must now differ from the count taken before the layout change.
            awaitTrue(10_000) { tilesShown() != shownBefore }
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_reader))
            // The reader's arrival line is matched on a phrase in the TO form, which shows the
            // saved address form reaching the spoken text.
            awaitTrue(10_000) { spokenByPhone().any { "روی نوشته بگیر." in it } }

            // History lists both layouts; undo takes back the name and keeps the layout.
            back(scenario)
            // One back from the reader leaves the more screen showing, so settings is tapped
            // without home's more.
            tap(harness.app.getString(R.string.more_settings))
            tap(harness.app.getString(R.string.settings_history))
            // The labels of both the starting and the new layout must appear in the history list.
            compose.see(Labels.layout(first.layout))
            compose.see(Labels.layout(other))
            tap(harness.app.getString(R.string.history_undo))
            // Undo reverts only the latest entry, the name-and-form save, so the layout stays the
            // one chosen earlier.
            awaitTrue(10_000) { blueprint().let { it.addressAs == first.addressAs && it.addressForm == first.addressForm && it.layout == other } }
            compose.see(harness.app.getString(R.string.history_restored))
            scenario.onActivity { saveScreenshot(it, File("target/jobs/settings-history.png")) }

            // A name saved just before the app is closed is kept.
            back(scenario)
            tap(harness.app.getString(R.string.settings_name))
            compose.onNode(hasSetTextAction()).performTextReplacement("مهین")
            tap(harness.app.getString(R.string.save))
            // Destroying the activity right after the tap checks that the save does not depend on
            // the screen staying alive; the name must still reach the blueprint.
            scenario.moveToState(Lifecycle.State.DESTROYED)
            awaitTrue(10_000) { blueprint().addressAs == "مهین" }
        }
    }

    @Test
    fun whyExitAndAboutShowTheirTextsAndExitOpensTheHomeSettings() {
        // Onboarding answered "hard of hearing": the engine's choices then carry their reasons.
        var done = false
        // Finishes onboarding through the view model with a high hearing need, instead of
        // finishOnboarding, so the blueprint's why list is filled from that answer. The finish
        // callback sets done.
        OnboardingViewModel(harness.container, SavedStateHandle()).apply { update { it.copy(hearing = Need.HIGH) } }.finish { done = true }
        harness.idleUntil { done }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_settings))
            tap(harness.app.getString(R.string.settings_why))
            val why = blueprint().why
            // The list is asserted non-empty first, since an empty one would let the loop below
            // pass while proving nothing. Each reason must then show both its title and its
            // because text.
            assertTrue(why.isNotEmpty())
            why.forEach { compose.see(it.title); compose.see(it.because) }
            back(scenario)

            tap(harness.app.getString(R.string.settings_exit))
            listOf(R.string.exit_body, R.string.exit_step1, R.string.exit_step2, R.string.exit_step3)
                .forEach { compose.see(harness.app.getString(it)) }
            tap(harness.app.getString(R.string.exit_open))
            // The exit button must start an activity for the system's home-settings action. The
            // shadow app records started intents for nextStartedActivity.
            assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(harness.app).nextStartedActivity.action)
            scenario.onActivity { saveScreenshot(it, File("target/jobs/settings-exit.png")) }
            back(scenario)

            tap(harness.app.getString(R.string.settings_about))
            compose.see(harness.app.getString(R.string.about_body))
            // A licence opens with its text; every licence named is packed.
            tap("Apache-2.0")
            // Tapping the licence name must open its text, recognised by the standard Apache
            // licence heading.
            compose.see("Apache License")
            // Every licence ThirdParty lists must be packed as an asset over 500 bytes. The file
            // name is the failure message, and assets.open throws if the file is absent.
            ThirdParty.ALL.forEach { assertTrue(it.file, harness.app.assets.open("licenses/${it.file}").readBytes().size > 500) }
        }
    }

    @Test
    fun atEveryTextSizeNoLabelOfTheSettingsOrTheOnboardingChoicesBreaksInsideAWord() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap(harness.app.getString(R.string.home_more))
            tap(harness.app.getString(R.string.more_settings))
            // Each type scale is chosen by its button, labelled × plus the scale as Labels.decimal
            // writes it. Once the blueprint holds that scale and the screen is idle, brokenWords
            // must list nothing; the scale is named in the failure message.
            for (scale in TypeScales.ALL) {
                tap("×" + Labels.decimal(scale))
                awaitTrue(10_000) { blueprint().type.scale == scale }
                compose.waitForIdle()
                assertEquals("×$scale", emptyList<String>(), compose.brokenWords())
            }
            // Onboarding again, at the largest size: its choices on every step.
            tap(harness.app.getString(R.string.settings_recalibrate))
            tap(harness.app.getString(R.string.onb_start))
            // Recalibrate starts onboarding again. Each of its STEPS screens is checked for broken
            // words, then left through the continue button, and a failure names the step counting
            // from 1.
            repeat(OnboardingViewModel.STEPS) { step ->
                compose.waitForIdle()
                assertEquals("step ${step + 1}", emptyList<String>(), compose.brokenWords())
                tap(harness.app.getString(R.string.perm_continue))
            }
        }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // Back goes through the activity's dispatcher on its main thread, so the app's back
        // handlers act as they would for a real press. waitForIdle then lets the previous screen
        // settle.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Sum of the red, green and blue channels, from 0 to 765, which is enough to order two colours
     * by brightness.
     */
    private fun luminance(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)
}
