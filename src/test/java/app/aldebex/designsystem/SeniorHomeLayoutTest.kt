/*
 * Renders SeniorHomeLayout for a FOCUS blueprint with a fixed time and state, then checks by
 * content description which tiles appear and which callbacks fire. Only onTile and onMore record
 * anything; the other callbacks are no-ops. Tiles are scrolled into view before they are clicked,
 * because the layout is given a scroll state.
 */
package app.aldebex.designsystem

import android.app.Application
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.aldebex.designsystem.home.SeniorHomeCallbacks
import app.aldebex.designsystem.home.SeniorHomeLayout
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.TileId
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home page shows the blueprint's tiles: modules off are left out, the layout caps the count. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SeniorHomeLayoutTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun showsTheLayoutsTilesWithTheirBadges() {
        // FOCUS holds four tiles: three of the list and "more". TODAY's module is off; ALBUM
        // does not fit.
        val home = Blueprint(
            layout = Layout.FOCUS,
            tiles = listOf(TileId.CALL, TileId.TODAY, TileId.MEDS, TileId.READ, TileId.ALBUM),
            modules = ModuleId.entries.toSet() - ModuleId.TODAY,
        )
        // Records tile ids in click order; only MEDS is clicked, so one entry is expected.
        val opened = mutableListOf<TileId>()
        var more = 0
        val callbacks = SeniorHomeCallbacks(
            onTile = { opened += it },
            onAssistant = {},
            onSos = {},
            onSosCancel = {},
            onProposal = {},
            onMessage = {},
            onWhoSees = {},
            onMore = { more++ },
            onNoticeTap = {},
            onChoice = { _, _ -> },
        )
        // The fixed time and the second argument feed SeniorHomeState.at. The copy adds a badge on
        // MEDS and turns on the more tile with its label.
        val state = SeniorHomeState.at(LocalDateTime.of(2025, 3, 21, 9, 30), 80).copy(
            badges = mapOf(TileId.MEDS to "۳"),
            hasMore = true,
            moreLabel = "بیشتر",
        )
        compose.setContent {
            // The same blueprint feeds both the theme and the layout, so the type scale and the
            // tile choice come from one source.
            AldebexTheme(home) { SeniorHomeLayout(home, state, callbacks, Modifier, rememberScrollState()) }
        }
        compose.onNodeWithContentDescription("تماس").assertExists()
        compose.onNodeWithContentDescription("خواندن").assertExists()
        // This tile is left out because its module is removed from the blueprint's set.
        compose.onNodeWithContentDescription("امروز").assertDoesNotExist()
        // This tile is fifth in the list, past what FOCUS holds.
        compose.onNodeWithContentDescription("آلبوم").assertDoesNotExist()
        // A badged tile's content description is its label, a Persian comma, then the badge text.
        compose.onNodeWithContentDescription("داروها، ۳").performScrollTo().performClick()
        compose.onNodeWithContentDescription("بیشتر").performScrollTo().performClick()
        assertEquals(listOf(TileId.MEDS), opened)
        assertEquals(1, more)
    }
}
