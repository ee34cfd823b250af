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

/** Jobs of issue 20: SOS, live location and zones, mood and battery, sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SosJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun sosCountsDownCancelsAndLeftRunningCallsRaisesIsAckedAndResolved() {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        runBlocking {
            harness.container.config.applyChanges(
                listOf(ConfigChange.ContactUpsert(Contact("c1", "Sara", "daughter", listOf("09120000001"), isEmergency = true))),
                BlueprintAuthor(BlueprintAuthorKind.SENIOR),
            )
        }
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.SOS_ONLY), Grant.toggle(Scope.ALERTS_SOS, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.click(app.getString(R.string.more_title))
            compose.click(app.getString(R.string.more_sos))
            val counting = app.getString(R.string.sos_countdown, PersianDigits.toPersian(5)).substringBefore(PersianDigits.toPersian(5))
            compose.see(counting)
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/sos-countdown.png")) } }
            compose.click(app.getString(R.string.sos_cancel))
            harness.idleUntil { harness.container.sos.ending.value == SosEnding.Cancelled }
            assertEquals(SosState.Idle, harness.container.sos.state.value)

            // Pressed again and left to run: the call and the raise on the stand-in.
            compose.click(app.getString(R.string.more_sos))
            val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6892; longitude = 51.389; time = System.currentTimeMillis(); accuracy = 5f }
            harness.idleUntil(20_000) {
                locations.simulateLocation(here)
                harness.backend.backend.sos.isNotEmpty()
            }
            val call = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:09120000001", call.dataString)
            // The family's ack is shown; resolving closes the SOS on the stand-in.
            val raised = harness.backend.backend.sos.values.single().sos
            sara.call { family.ackSos(seniorId, raised.id, AckSosRequest(), null) }
            compose.see(app.getString(R.string.sos_ack_default, "Sara").substringAfter("Sara"), timeoutMs = 30_000)
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/sos-active.png")) } }
            compose.click(app.getString(R.string.sos_ok))
            harness.idleUntil { harness.backend.backend.sos.values.single().sos.status == SosStatus.RESOLVED }
        }
    }

    @Test
    fun aLowBatteryShowsTheNudgeOnHomeAndPostsItsNotification() {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.see(app.getString(R.string.home_battery_low_shoma))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/home-battery.png")) } }
        }
        runBlocking { harness.container.wellbeing.checkBattery() }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(notifications.allNotifications.isNotEmpty())
    }
}
