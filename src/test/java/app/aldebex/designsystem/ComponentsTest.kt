/*
 * Drives two design-system components under the default theme and counts what their callbacks
 * receive. LocalLabelSpeaker is swapped for a lambda that records into a list, so speech is
 * checked without audio. Buttons are found by a content description equal to their label.
 */
package app.aldebex.designsystem

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.LocalLabelSpeaker
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The buttons a senior presses: found by their labels, spoken when pressed, and acting once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComponentsTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeActivityRule()).around(compose)

    @Test
    fun bigButtonSpeaksItsLabelAndClicksOnlyWhenEnabled() {
        // The provided speaker fills this list: each press that reaches the speaker appends that
        // button's label.
        val spoken = mutableListOf<String>()
        var saved = 0
        var sent = 0
        compose.setContent {
            AldebexTheme(Blueprint()) {
                CompositionLocalProvider(LocalLabelSpeaker provides { spoken += it }) {
                    Column {
                        BigButton("ذخیره", onClick = { saved++ }, icon = AldebexIcons.check)
                        // This button is disabled, so its click must neither be counted nor be
                        // spoken.
                        BigButton("ارسال", onClick = { sent++ }, enabled = false)
                    }
                }
            }
        }
        compose.onNodeWithContentDescription("ذخیره").assertHasClickAction().performClick()
        // The click is still performed on the disabled node; the assertions below show it reached
        // neither onClick nor the speaker.
        compose.onNodeWithContentDescription("ارسال").assertIsNotEnabled().performClick()
        assertEquals(1, saved)
        assertEquals(0, sent)
        // Only the enabled button's label is spoken, and only once.
        assertEquals(listOf("ذخیره"), spoken)
    }

    @Test
    fun confirmSheetAnswersYesAndNo() {
        var yes = 0
        var no = 0
        compose.setContent {
            AldebexTheme(Blueprint()) {
                // The cancel label is overridden, while the confirm label keeps its default, which
                // the clicks below look up.
                ConfirmSheet("پیام فرستاده شود؟", onConfirm = { yes++ }, onCancel = { no++ }, noLabel = "فعلاً نه")
            }
        }
        compose.onNodeWithText("پیام فرستاده شود؟").assertExists()
        compose.onNodeWithContentDescription("بله").performClick()
        // Comparing the pair checks that the yes click reached only onConfirm.
        assertEquals(1 to 0, yes to no)
        compose.onNodeWithContentDescription("فعلاً نه").performClick()
        assertEquals(1 to 1, yes to no)
    }
}
