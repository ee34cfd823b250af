/*
 * Runs safety and wellbeing flows end to end. They cover SOS with its countdown, call, raise,
 * family acknowledgement and resolution, and SOS texting while the backend is stopped, with
 * recovery after a simulated process restart. They also cover the low-battery nudge with its
 * notification, and the home mood card across two days. Tests that involve family link one through
 * FamilySide, drive MainActivity with the compose rule, and check results on the harness's backend
 * and in Robolectric's shadows of the call, SMS, location and notification services. The Noon
 * clock is installed through AldebexApp.overrides for the whole class, so time-of-day rules see a
 * fixed local hour and a test can move the day forward through shift.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.location.Location
import android.os.BatteryManager
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AckSosRequest
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.Grant
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.SosStatus
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.click
import app.aldebex.senior.see
import app.aldebex.senior.sos.SosEnding
import app.aldebex.senior.sos.SosState
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenTexts
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import android.os.Binder
import android.telephony.SmsManager
import androidx.lifecycle.SavedStateHandle
import app.aldebex.model.ModuleId
import app.aldebex.model.Mood
import app.aldebex.model.SetupPackContents
import app.aldebex.model.SetupPackRequest
import app.aldebex.network.TokenStore
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.Clock
import app.aldebex.senior.onboarding.GiftViewModel
import app.aldebex.senior.onboarding.OnboardingViewModel
import com.android.internal.telephony.ISms
import java.net.URI
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.cancel
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** Jobs of SOS, live location and zones, mood and battery, sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SosJobsTest {
    /**
     * Listed first in the rule chain, so the app and backend it provides are ready before the
     * compose rule starts and torn down after it.
     */
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun sosCountsDownCancelsAndLeftRunningCallsRaisesIsAckedAndResolved() {
        val app = harness.app
        // Grants what the SOS flow uses: calling, texting, fine location and posting
        // notifications.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        runBlocking {
            // Sara is stored as the only emergency contact, so the call below must go to her
            // number.
            harness.container.config.applyChanges(
                listOf(ConfigChange.ContactUpsert(Contact("c1", "Sara", "daughter", listOf("09120000001"), isEmergency = true))),
                BlueprintAuthor(BlueprintAuthorKind.SENIOR),
            )
        }
        val sara = FamilySide(harness)
        // Links a family member with SOS-only location sharing and SOS alerts. The returned senior
        // id addresses the acknowledgement later.
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.SOS_ONLY), Grant.toggle(Scope.ALERTS_SOS, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.click(app.getString(R.string.more_title))
            compose.click(app.getString(R.string.more_sos))
            // The countdown text is formatted for 5 and cut just before the number, so the
            // remaining prefix matches whichever second is showing.
            val counting = app.getString(R.string.sos_countdown, PersianDigits.toPersian(5)).substringBefore(PersianDigits.toPersian(5))
            compose.see(counting)
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/sos-countdown.png")) } }
            compose.click(app.getString(R.string.sos_cancel))
            // Cancel must end the SOS as Cancelled and return its state to Idle.
            harness.idleUntil { harness.container.sos.ending.value == SosEnding.Cancelled }
            assertEquals(SosState.Idle, harness.container.sos.state.value)

            // Pressed again and left to run: the call and the raise on the stand-in.
            compose.click(app.getString(R.string.more_sos))
            val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6892; longitude = 51.389; time = System.currentTimeMillis(); accuracy = 5f }
            // Feeds a GPS fix on every poll, so one is present whenever the app asks for a
            // location, until the backend holds a raised SOS.
            harness.idleUntil(20_000) {
                locations.simulateLocation(here)
                harness.backend.backend.sos.isNotEmpty()
            }
            // The shadow app recorded the call intent: ACTION_CALL to the emergency contact's
            // number.
            val call = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:09120000001", call.dataString)
            // The family's ack is shown; resolving closes the SOS on the stand-in.
            val raised = harness.backend.backend.sos.values.single().sos
            sara.call { family.ackSos(seniorId, raised.id, AckSosRequest(), null) }
            // Matches the acknowledgement text that follows the name, allowing up to 30 s for it
            // to arrive from the backend.
            compose.see(app.getString(R.string.sos_ack_default, "Sara").substringAfter("Sara"), timeoutMs = 30_000)
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/sos-active.png")) } }
            compose.click(app.getString(R.string.sos_ok))
            // Pressing OK must mark the backend's SOS as RESOLVED.
            harness.idleUntil { harness.backend.backend.sos.values.single().sos.status == SosStatus.RESOLVED }
        }
    }

    @Test
    fun aLowBatteryShowsTheNudgeOnHomeAndPostsItsNotification() {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        // A sticky battery broadcast at level 9 of scale 100, that is 9 percent, which home must
        // show as low.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.see(app.getString(R.string.home_battery_low_shoma))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/home-battery.png")) } }
        }
        // After the activity has closed, the battery check is run directly and must post a
        // notification, which is read from the notification manager's shadow.
        runBlocking { harness.container.wellbeing.checkBattery() }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(notifications.allNotifications.isNotEmpty())
    }

    @Test
    fun sosWhileTheStandInIsDownTextsTheEmergencyContactsSurvivesARestartAndIsRaisedOnceTheStandInIsBack() {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The phone's SMS service, so that Robolectric's SmsManager can split the text before it records the send.
        val binder = Binder()
        // Registers the service under "isms" as a proxy that delegates to the given object, whose
        // asBinder returns the binder above.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDelegatingProxy(ISms::class.java, object { fun asBinder() = binder }))
        harness.finishOnboarding()
        // Two emergency contacts in order 0 and 1, and a third that is not an emergency contact,
        // so the texts must skip Reza.
        val people = listOf(Contact("c1", "Sara", phones = listOf("09120000001"), isEmergency = true, order = 0),
            Contact("c2", "Ali", phones = listOf("09120000002"), isEmergency = true, order = 1), Contact("c3", "Reza", phones = listOf("09120000003"), order = 2))
        runBlocking { harness.container.config.applyChanges(people.map { ConfigChange.ContactUpsert(it) }, BlueprintAuthor(BlueprintAuthorKind.SENIOR)) }
        FamilySide(harness).linkTo(harness, listOf(Grant.location(LocationMode.SOS_ONLY), Grant.toggle(Scope.ALERTS_SOS, true)))
        // Keeps a reference to the backend's state before stopping it, so its SOS list can still
        // be read after the app restarts and the backend starts again.
        val server = harness.backend.backend
        harness.backend.stop()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(app.getString(R.string.more_title))
            compose.click(app.getString(R.string.more_sos))
            val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6892; longitude = 51.389; time = System.currentTimeMillis(); accuracy = 5f }
            // Polls with a fresh GPS fix each time until Robolectric records a multipart text
            // being sent.
            harness.idleUntil(20_000) {
                locations.simulateLocation(here)
                sms.lastSentMultipartTextMessageParams != null
            }
        }
        // The last text went to Ali, the second of the two emergency numbers (its reports are numbered 100 on), not to Reza.
        val last = sms.lastSentMultipartTextMessageParams
        assertEquals("09120000002", last.destinationAddress)
        // Integer division of the sent intent's request code: any code from 100 to 199 gives 1.
        assertEquals(1, shadowOf(last.sentIntents.first()).requestCode / 100)
        // The text must carry a map link with the coordinates printed to five decimals, 35.6892 as
        // 35.68920. The parts are joined first because the text was split.
        assertTrue(last.parts.joinToString(""), "openstreetmap.org/?mlat=35.68920&mlon=51.38900" in last.parts.joinToString(""))
        // Nothing reached the stopped backend.
        assertTrue(server.sos.isEmpty())

        // The process dies and starts again: the SOS screen comes back, and the raise reaches the stand-in once it is up.
        restart()
        // After the restart the SOS screen is shown again, calling the first emergency contact.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.see(app.getString(R.string.sos_calling, "Sara"))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/sos-restored.png")) } }
            // The backend restarts on the port taken from the harness URL, so the address the app
            // already uses reaches it again.
            harness.backend.start(URI(harness.url).port)
            compose.see(app.getString(R.string.sos_backend_sent), timeoutMs = 40_000)
        }
        // Exactly one SOS is on the backend: the raise arrived once after recovery.
        assertEquals(1, server.sos.size)
    }

    /** Ends the app's process (its work stops) and starts it again on the same files, as after a kill. */
    private fun restart() {
        val old = harness.container
        // Cancelling the old container's scope stops its coroutines, as a killed process would.
        old.appScope.cancel()
        // A Kotlin by-lazy property keeps its Lazy in a field named with the $delegate suffix.
        // Reading that field by reflection reuses the old token store, so the new container keeps
        // the same stored tokens.
        val tokens = AppContainer::class.java.getDeclaredField("tokenStore\$delegate").apply { isAccessible = true }.get(old) as Lazy<*>
        // The new container is built on the old database, settings and tokens, and on Noon, so it
        // sees the same files and the same clock.
        AldebexApp.overrides = AppContainer.Overrides(database = old.database, settings = old.settings, tokenStore = tokens.value as TokenStore, clock = Noon)
        // onCreate builds the new container from these overrides. The finally block then drops the
        // old objects, so later creations keep only the Noon clock.
        try { harness.app.onCreate() } finally { AldebexApp.overrides = AppContainer.Overrides(clock = Noon) }
    }

    @Test
    fun theMoodCardOnHomeSnoozesUntilTomorrowAndThenRecordsTheChosenMoodOnTheStandIn() {
        val app = harness.app
        // The family's setup pack turns the mood check on; it is claimed before onboarding, as on the gift screen.
        val pack = SetupPackContents(addressAs = "مادر جان", modules = ModuleId.entries.toSet())
        // The family creates a setup pack with every module turned on and the given address; its
        // code is what the gift screen claims.
        val code = FamilySide(harness).call { me.createSetupPack(SetupPackRequest("دختر", pack)) }.code
        // check() looks the code up; accept runs only after the preview has loaded.
        val gift = GiftViewModel(harness.container, SavedStateHandle(), code).apply { check() }
        harness.idleUntil { gift.ui.value.preview != null }
        var claimed = false
        gift.accept { claimed = true }
        harness.idleUntil { claimed }
        // Onboarding, once it has read the pack's choices (as its screen has by the time she finishes).
        val onboarding = OnboardingViewModel(harness.container, SavedStateHandle())
        // The wait on giftFrom holds finish back until the view model has read the pack.
        harness.idleUntil { onboarding.giftFrom.value != null }
        var done = false
        onboarding.finish { done = true }
        harness.idleUntil { done }
        val server = harness.backend.backend
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.see(app.getString(R.string.home_mood_question_shoma))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/home-mood.png")) } }
            // Later hides the card; waitUntil polls the screen's texts until the question is gone.
            compose.click(app.getString(R.string.mood_later))
            compose.waitUntil(5_000) { app.getString(R.string.home_mood_question_shoma) !in compose.screenTexts() }
        }
        // The next day the card is back; a chosen mood reaches the stand-in and the card goes for the day.
        Noon.shift = 86_400_000
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(app.getString(R.string.mood_good), substring = false)
            // Waits until the backend records a mood, then until the card has left the screen.
            harness.idleUntil { server.moods.isNotEmpty() }
            compose.waitUntil(5_000) { app.getString(R.string.home_mood_question_shoma) !in compose.screenTexts() }
        }
        // The backend's moods hold exactly one entry, GOOD, which shows the earlier snooze
        // recorded nothing.
        assertEquals(listOf(Mood.GOOD), server.moods.values.map { it.second.mood })
    }

    @Before
    fun today() { Noon.shift = 0 }

    companion object {
        /**
         * Installed before any test of the class runs, so containers built while the class runs
         * use the Noon clock. It is dropped after the class, so other classes get the default
         * overrides.
         */
        @BeforeClass @JvmStatic
        fun useClock() { AldebexApp.overrides = AppContainer.Overrides(clock = Noon) }

        @AfterClass @JvmStatic
        fun dropClock() { AldebexApp.overrides = AppContainer.Overrides() }
    }
}

/** The real time, seen from a zone where it is about noon (the mood card shows from 9:00); [shift] moves it on. */
private object Noon : Clock {
    /**
     * Volatile, because the app's threads read the clock while the test thread changes the shift.
     */
    @Volatile var shift = 0L
    /**
     * The offset is fixed once, when Noon is first used, so local time there is within the hour of
     * noon. Example: at 20:30 UTC it gives −8 hours, making it 12:30 local. Across UTC hours 0 to
     * 23 it ranges from +12 to −11, inside the ±18 hours ZoneOffset allows.
     */
    private val zone = ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).hour)

    /**
     * Wall-clock time plus the shift, so time keeps running during a test.
     */
    override fun now(): Long = System.currentTimeMillis() + shift
    override fun zone(): ZoneId = zone
}
