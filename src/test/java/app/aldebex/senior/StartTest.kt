/*
 * Launches MainActivity under Robolectric with an AppHarness and an empty Compose rule, then reads
 * the screen texts to tell which first screen appeared. The rule chain makes the harness the outer
 * rule, so it is set up before the Compose rule and torn down after it. finishOnboarding has to
 * run before the launch to change the start screen.
 */
package app.aldebex.senior

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: a fresh install opens onboarding; once onboarding is done, home with its tiles. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun freshInstallOpensOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = compose.screenTexts()
            val welcome = harness.app.getString(R.string.onb_welcome_title)
            // Matches a substring of the resource string, so surrounding words don't matter; the
            // failure message lists every text found on screen.
            assertTrue(texts.toString(), texts.any { welcome in it })
        }
    }

    @Test
    fun onboardedStartOpensHomeWithItsTiles() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = compose.screenTexts()
            // Home is recognised by a fixed tile label rather than by a resource string.
            assertTrue(texts.toString(), texts.any { it.contains("تماس") })
        }
    }
}
