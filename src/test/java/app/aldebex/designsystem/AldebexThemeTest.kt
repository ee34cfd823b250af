/*
 * Renders two AldebexTheme blocks in one Compose tree, one with the default Blueprint and one with
 * a 1.5 text scale and the CONTRAST theme, then compares what each hands down. Tokens and the
 * layout direction are captured into lateinit locals from inside the composition and read only
 * after setContent returns. The two Text nodes are found by test tag, and their measured heights
 * are compared.
 */
package app.aldebex.designsystem

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.LayoutDirection
import app.aldebex.designsystem.theme.AldebexColorScheme
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.designsystem.theme.AldebexTokens
import app.aldebex.model.Blueprint
import app.aldebex.model.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * AldebexTheme(blueprint) hands the blueprint's type scale and theme to everything inside it.
 * Native graphics measure text for real; the legacy shadows give every line the same height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AldebexThemeTest {
    private val compose = createComposeRule()

    /**
     * ComposeActivityRule must be the outer rule so the bare activity is registered before the
     * compose rule launches it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun tokensFollowTheBlueprint() {
        // These are assigned inside the composable lambdas, so reading them before setContent has
        // composed would throw.
        lateinit var warm: AldebexTokens
        lateinit var contrast: AldebexTokens
        lateinit var direction: LayoutDirection
        compose.setContent {
            Column {
                AldebexTheme(Blueprint()) {
                    warm = AldebexTheme.tokens
                    direction = LocalLayoutDirection.current
                    // Both Texts show the same string in the theme's body style, so any difference
                    // in height comes from the scale alone.
                    Text("سلام", Modifier.testTag("normal"), style = AldebexTheme.type.body)
                }
                AldebexTheme(Blueprint(type = Blueprint.Type(scale = 1.5f), theme = ThemeMode.CONTRAST)) {
                    contrast = AldebexTheme.tokens
                    Text("سلام", Modifier.testTag("large"), style = AldebexTheme.type.body)
                }
            }
        }
        val normal = compose.onNodeWithTag("normal").getBoundsInRoot()
        val large = compose.onNodeWithTag("large").getBoundsInRoot()
        assertTrue("larger scale, taller text", large.bottom - large.top > normal.bottom - normal.top)
        assertTrue("larger scale, larger touch target", contrast.minTarget > warm.minTarget)
        assertEquals(AldebexColorScheme.contrast, contrast.colors)
        assertEquals(AldebexColorScheme.warm, warm.colors)
        // The default blueprint is expected to lay content out right to left.
        assertEquals(LayoutDirection.Rtl, direction)
    }
}
