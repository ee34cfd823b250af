/*
 * Runs the home screen end to end under Robolectric: tiles and back navigation, the apps list,
 * notification taps and HOME presses, the setup checklist, battery and network status, home
 * notices, and the SOS bar. Tests drive MainActivity through Compose nodes found by content
 * description or text, and deliver intents to the running activity through deliver, the way the
 * system hands it a HOME press or a notification tap. Each step waits for a heading with
 * waitForScreen, or for home itself, before acting again. System state such as battery,
 * connectivity, installed apps, permissions and time zone is set through Robolectric shadows or
 * broadcasts before or during a test.
 */
package app.aldebex.senior.jobs

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.Lifestyle
import app.aldebex.model.CheckState
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.MedicationPlan
import app.aldebex.model.MessageKind
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SetupCheck
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.see
import app.aldebex.senior.sos.SosState
import app.aldebex.senior.MainActivity
import app.aldebex.senior.onboarding.OnboardingViewModel
import app.aldebex.senior.R
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenTexts
import java.io.File
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Hands [intent] to the running activity, as the system does for a HOME press or a notification tap. */
internal fun ActivityScenario<MainActivity>.deliver(intent: Intent) =
    onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

/** Waits until an inner screen titled [title] is showing. */
internal fun ComposeTestRule.waitForScreen(title: String) =
    waitUntil(10_000) { onAllNodes(isHeading() and hasText(title)).fetchSemanticsNodes().isNotEmpty() }

/** Home jobs: the tiles open their screens, More lists the phone's other apps, notification taps open theirs, and the setup checklist. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeJobsTest {
    /**
     * The chain below makes the harness the outer rule, so it is set up before the compose rule
     * and torn down after it.
     */
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun text(id: Int) = harness.app.getString(id)

    /** Home shows, with no inner screen's back button. */
    private fun waitForHome() = compose.waitUntil(10_000) {
        // Home counts as shown only when the More label is present and no heading exists, since
        // inner screens carry a heading.
        compose.onAllNodes(hasText(text(R.string.home_more))).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodes(isHeading()).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun homeTilesOpenTheirScreensAndBackReturns() {
        harness.finishOnboarding()
        // Each pair maps a tile's content description to the heading of the screen it opens; the
        // loop opens each tile, waits for its heading, goes back and waits for home.
        val tiles = listOf(
            "تماس" to R.string.calls_title, "پیام" to R.string.msg_title, "داروها" to R.string.meds_title,
            "امروز" to R.string.today_title, "خواندن" to R.string.reader_title, text(R.string.home_more) to R.string.more_title,
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            scenario.onActivity { saveScreenshot(it, File("target/jobs/home.png")) }
            for ((label, title) in tiles) {
                // Scrolled to first, since a tile may sit below the fold.
                compose.onNodeWithContentDescription(label).performScrollTo().performClick()
                compose.waitForScreen(text(title))
                compose.onNodeWithContentDescription(text(R.string.back)).performClick()
                waitForHome()
            }
        }
    }

    @Test
    fun moreListsTheInstalledAppsAndStartsOne() {
        val pm = shadowOf(harness.app.packageManager)
        // Two launcher activities are registered with the shadow package manager so that a
        // launcher query finds them; both labels are expected in the apps list.
        for ((pkg, label) in listOf("org.example.radio" to "رادیو", "org.example.quran" to "قرآن")) {
            pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label })
            pm.addIntentFilterForActivity(
                ComponentName(pkg, "$pkg.Main"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            compose.onNodeWithContentDescription(text(R.string.home_more)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.more_apps)).performScrollTo().performClick()
            compose.waitUntil(10_000) { "قرآن" in compose.screenTexts() }
            scenario.onActivity { saveScreenshot(it, File("target/jobs/apps.png")) }
            val texts = compose.screenTexts()
            // Only the two registered labels are kept from the screen texts, which checks both
            // their presence and their order.
            assertEquals(listOf("رادیو", "قرآن"), texts.filter { it == "رادیو" || it == "قرآن" })

            compose.onNodeWithText("رادیو").performClick()
            // Tapping an app must start its launcher activity, which Robolectric records instead
            // of launching.
            assertEquals("org.example.radio", shadowOf(harness.app).nextStartedActivity.component?.packageName)
        }
    }

    @Test
    fun notificationTapsOpenTheirScreens() {
        harness.finishOnboarding()
        val taps = listOf(
            MainActivity.ACTION_OPEN_TODAY to R.string.today_title,
            MainActivity.ACTION_OPEN_WHO_SEES to R.string.circle_who_sees,
            MainActivity.ACTION_OPEN_REQUEST to R.string.request_notif_title,
            MainActivity.ACTION_OPEN_LINK to R.string.circle_request_title,
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            for ((action, title) in taps) {
                // Each action is delivered with a placeholder id; the test only checks that the
                // matching screen's heading appears.
                scenario.deliver(Intent(action).setClass(harness.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ID, "id-1"))
                compose.waitForScreen(text(title))
            }
        }
    }

    @Test
    fun setupNoticeOpensTheChecklistWithRealStatesAndAGrantTurnsDone() {
        harness.finishOnboarding()
        // getValue below throws for any check missing from this map, so every SetupCheck entry
        // needs a title here.
        val titles = mapOf(
            SetupCheck.HOME_ROLE to R.string.perm_home, SetupCheck.NOTIFICATIONS to R.string.perm_notifications,
            SetupCheck.EXACT_ALARMS to R.string.perm_exact, SetupCheck.FULL_SCREEN_INTENT to R.string.perm_fullscreen,
            SetupCheck.BATTERY to R.string.perm_battery, SetupCheck.MIC to R.string.perm_mic,
            SetupCheck.CAMERA to R.string.perm_camera, SetupCheck.LOCATION to R.string.perm_location,
            SetupCheck.CALL to R.string.perm_call, SetupCheck.SMS to R.string.perm_sms,
        )
        // The chip that follows each check's title on the screen.
        fun shown(check: SetupCheck) = compose.screenTexts().let { it[it.indexOf(text(titles.getValue(check))) + 1] }
        // The chip text the screen should show, worked out from the container's own setup state
        // for the check.
        fun real(check: SetupCheck) =
            text(if (harness.container.setupHealth.state(check) == CheckState.OK) R.string.perm_ok else R.string.perm_missing)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            // The notice's string is formatted with an empty argument and trimmed to get its fixed
            // part, which is then matched as a substring.
            val notice = harness.app.getString(R.string.home_setup_attention, "").trim()
            compose.onNode(hasText(notice, substring = true)).performClick()
            compose.waitForScreen(text(R.string.perm_title))
            // Every check's chip must match the real state; the check's name is the failure
            // message.
            for (check in SetupCheck.entries) assertEquals(check.name, real(check), shown(check))
            // RECORD_AUDIO has not been granted yet, so the microphone check starts missing.
            assertEquals(text(R.string.perm_missing), shown(SetupCheck.MIC))

            shadowOf(harness.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            // Moving the activity to STARTED and back to RESUMED runs its resume path, so the
            // screen reads the new grant.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { shown(SetupCheck.MIC) == text(R.string.perm_ok) }

            // The home check, first and missing, asks for the role for a result: the system's
            // dialog closes at once otherwise.
            assertEquals(text(R.string.perm_missing), shown(SetupCheck.HOME_ROLE))
            compose.onAllNodesWithText(text(R.string.perm_fix)).onFirst().performScrollTo().performClick()
            scenario.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(RoleManager.ACTION_REQUEST_ROLE, asked.intent.action)
                // A request code of zero or more marks a start for result, not a plain start.
                assertTrue(asked.requestCode >= 0)
            }
        }
    }

    /** Hands the phone's battery to the app, as the system's sticky broadcast does. */
    private fun battery(percent: Int, charging: Boolean) {
        // The scale is fixed at 100, so the level is the percentage itself: 64 with scale 100
        // gives 64%.
        val status = if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
        @Suppress("DEPRECATION")
        harness.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status),
        )
    }

    @Test
    fun homeShowsTheBatteryAndWhetherThePhoneIsOnline() {
        val cm = harness.app.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(cm)
        fun wifi(internet: Boolean) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // Enabling callbacks lets the app's network callback see the capability changes made
        // below.
        network.setNetworkCallbacksEnabled(true)
        // Wi-Fi with internet at launch, so the offline notice must be absent at first.
        network.setNetworkCapabilities(cm.activeNetwork, wifi(internet = true))
        battery(64, charging = true)
        harness.finishOnboarding()
        val offline = "اینترنت وصل نیست"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            // The level set above, 64, shown in Persian digits.
            compose.see("باتری ۶۴٪")
            compose.onNodeWithContentDescription("در حال شارژ", substring = true).assertExists()
            assertTrue(compose.screenTexts().none { offline in it })
            // Dropping the internet capability on the same network must bring up the offline
            // notice.
            network.setNetworkCapabilities(cm.activeNetwork, wifi(internet = false))
            compose.see(offline)
            scenario.onActivity { saveScreenshot(it, File("target/jobs/home-offline.png")) }
        }
    }

    @Test
    fun homeNoticesTakeTheirChoices() {
        // The phone's zone puts its wall clock at noon, when the mood question is asked.
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the current UTC hour, so local time lands on noon: UTC 9 gives
        // +3, UTC 23 gives -11, and UTC 0 gives +12, all valid offsets. Minutes are not shifted.
        val utcHour = java.time.LocalTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)))
        try {
            // A level of 9 out of 100, not charging, so the low-battery notice appears.
            battery(9, charging = false)
            // One who lives alone is asked about their mood.
            runBlocking { harness.container.settings.update { it.copy(abilityProfile = AbilityProfile(lifestyle = Lifestyle(livesAlone = true))) } }
            // Onboarding is finished through its view model once it reads livesAlone from
            // settings, so the app starts with that profile.
            val onboarding = OnboardingViewModel(harness.container, SavedStateHandle())
            harness.idleUntil { onboarding.profile().lifestyle.livesAlone }
            var done = false
            onboarding.finish { done = true }
            harness.idleUntil { done }
            val low = text(R.string.home_battery_low_shoma)
            val mood = text(R.string.home_mood_question_shoma)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.see(low)
                scenario.onActivity { saveScreenshot(it, File("target/jobs/home-notices.png")) }
                // Tapping the battery notice puts it away; the mood question then comes up from the fold.
                compose.onNodeWithText(low).performScrollTo().performClick()
                compose.waitUntil(10_000) { low !in compose.screenTexts() }
                compose.see(mood)
                compose.onNodeWithContentDescription(text(R.string.mood_good)).performScrollTo().performClick()
                // The tap is confirmed through the database: the latest mood row must read GOOD.
                harness.idleUntil { runBlocking { harness.container.database.moods().latest().first() }?.mood == "GOOD" }
                compose.waitUntil(10_000) { mood !in compose.screenTexts() }
            }
        } finally {
            // The default zone is process-wide, so it is put back even when the test fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theSosBarCountsDownAHomePressLeavesItAndItsTapReopensIt() {
        harness.finishOnboarding()
        // The SOS button is enabled in settings before launch so home shows it.
        runBlocking { harness.container.settings.update { it.copy(sosButton = true) } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            compose.onNodeWithContentDescription("کمک فوری").performScrollTo().performClick()
            compose.waitForScreen(text(R.string.sos_title))
            assertTrue(harness.container.sos.state.value is SosState.Countdown)
            // A HOME intent returns the activity to home while it is on the SOS screen; the tap
            // intent that follows must reopen the screen.
            scenario.deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            waitForHome()
            scenario.deliver(Intent(MainActivity.ACTION_OPEN_SOS))
            compose.waitForScreen(text(R.string.sos_title))
            compose.onNodeWithText(text(R.string.sos_cancel)).performScrollTo().performClick()
            // Cancelling must return the container's SOS state to Idle.
            harness.idleUntil { harness.container.sos.state.value == SosState.Idle }
        }
    }

    @Test
    fun aHomePressReturnsHomeFromADeepScreen() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            compose.onNodeWithContentDescription(text(R.string.home_more)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.more_family)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.circle_who_sees)).performScrollTo().performClick()
            compose.waitForScreen(text(R.string.circle_who_sees))
            // A HOME press from a screen several levels deep must land back on home.
            scenario.deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            waitForHome()
        }
    }

    @Test
    fun messageAndProposalNotificationTapsOpenThem() {
        // This class grants no permissions before each test, so this test allows notifications
        // itself.
        shadowOf(harness.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true), Grant.edit(Scope.MEDS_EDIT, EditMode.ASK)))
        val posted = shadowOf(harness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Finds the posted notification whose tap intent has the given action; null until one is
        // posted.
        fun tap(action: String): Intent? =
            posted.allNotifications.map { shadowOf(it.contentIntent).savedIntent }.firstOrNull { it.action == action }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForHome()
            sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam maman")) }
            harness.idleUntil { tap(MainActivity.ACTION_OPEN_MESSAGE) != null }
            scenario.deliver(tap(MainActivity.ACTION_OPEN_MESSAGE)!!)
            compose.see("salam maman")
            // The message screen's heading names the sender through the message_from string.
            compose.waitForScreen(harness.app.getString(R.string.message_from, "Sara"))

            sara.call { family.propose(seniorId, CreateProposalRequest(listOf(ConfigChange.MedicationUpsert(MedicationPlan("m1", "Aspirin"))), 0), null) }
            harness.idleUntil { tap(MainActivity.ACTION_OPEN_PROPOSAL) != null }
            scenario.deliver(tap(MainActivity.ACTION_OPEN_PROPOSAL)!!)
            compose.waitForScreen(harness.app.getString(R.string.proposal_title, "Sara"))
            compose.see("Aspirin")
        }
    }
}
