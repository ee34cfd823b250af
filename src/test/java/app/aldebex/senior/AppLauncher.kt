package app.aldebex.senior

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=AppLauncher`), not part of the test run:
 * Robolectric hosts AldebexApp and MainActivity, the backend stand-in runs on localhost and the
 * app is pointed at it by its debug backend URL setting; prints the first screen's texts and
 * saves its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test
    fun start() {
        println("Backend stand-in: ${harness.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            println("First screen:")
            compose.screenTexts().forEach { println("  $it") }
            scenario.onActivity { println("Screenshot: " + saveScreenshot(it, File("target/start.png"))) }
        }
    }
}
