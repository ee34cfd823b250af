package app.aldebex.senior.jobs

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ActivityScenario
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.onboarding.OnboardingViewModel
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenTexts
import app.aldebex.senior.sos.SosState
import java.io.File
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

/** Start jobs: safe mode after a recent crash. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun text(id: Int) = harness.app.getString(id)

    /** Onboards with one family contact and records a crash a moment ago. */
    private fun crashedAfterOnboarding() {
        var done = false
        OnboardingViewModel(harness.container, SavedStateHandle()).apply {
            addContact("مریم", "09121234567", "دختر")
            finish { done = true }
        }
        harness.idleUntil { done && harness.container.mirror.safeContacts().isNotEmpty() }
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
            val call = shadowOf(harness.app).nextStartedActivity
            assertEquals(Intent.ACTION_CALL to "tel:09121234567", call.action to call.dataString)

            compose.onNodeWithText(text(R.string.safe_emergency)).performClick()
            val dial = shadowOf(harness.app).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL to "tel:115", dial.action to dial.dataString)

            compose.onNodeWithText(text(R.string.safe_full_home)).performScrollTo().performClick()
            compose.waitForIdle()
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
            compose.waitForIdle()
            assertTrue(harness.container.sos.state.value !is SosState.Idle)
            assertTrue(compose.screenTexts().contains(text(R.string.sos_title)))
        }
    }
}
