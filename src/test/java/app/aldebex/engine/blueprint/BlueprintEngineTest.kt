/*
 * Checks BlueprintEngine.compose, which turns an AbilityProfile and the senior's Prefs into a
 * Blueprint, and enforceSafetyFloor, which pulls an out-of-range blueprint back inside fixed
 * bounds. The first test compares a profile with no needs to one with several needs, then shows
 * explicit Prefs overriding the engine. The second test feeds the floor a blueprint pushed past
 * every bound and checks that a second pass changes nothing.
 */
package app.aldebex.engine.blueprint

import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.Prefs
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId
import app.aldebex.model.VoiceReplies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BlueprintEngineTest {

    @Test
    fun needsComposeTheirOwnTypeThemeLayoutVoiceAndModules() {
        val plain = BlueprintEngine.compose(AbilityProfile(), Prefs(), now = 0L)
        assertEquals(1.0f, plain.type.scale)
        assertEquals(ThemeMode.WARM, plain.theme)
        assertEquals(Layout.GRID, plain.layout)
        assertEquals(0.9f, plain.voice.rate)
        assertFalse(plain.voice.volumeBoost || plain.voice.autoRead)
        assertEquals(ConfirmLevel.SINGLE, plain.confirm)
        assertTrue(plain.why.isEmpty())
        assertFalse(BlueprintEngine.fullVoiceGuide(AbilityProfile()))

        // Vision and cognition are HIGH, and hearing and literacy are SOME. Not taking medication
        // is what drops the MEDS module and tile below.
        val helped = AbilityProfile(
            vision = Need.HIGH, hearing = Need.SOME, cognition = Need.HIGH, literacy = Need.SOME,
            lifestyle = Lifestyle(takesMedication = false),
        )
        val bp = BlueprintEngine.compose(helped, Prefs(), now = 0L)
        assertEquals(1.75f, bp.type.scale)
        assertEquals(ThemeMode.CONTRAST, bp.theme)
        assertEquals(Layout.FOCUS, bp.layout)
        assertEquals(0.75f, bp.voice.rate)
        assertTrue(bp.voice.voiceFirst && bp.voice.volumeBoost && bp.voice.autoRead)
        assertEquals(ConfirmLevel.DOUBLE, bp.confirm)
        assertEquals(4, bp.reminders.repeat)
        assertFalse(ModuleId.MEDS in bp.modules || TileId.MEDS in bp.tiles)
        // With MEDS gone, the first three tiles are expected in this order.
        assertEquals(listOf(TileId.CALL, TileId.READ, TileId.MESSAGE), bp.tiles.take(3))
        assertTrue(bp.why.isNotEmpty())
        assertTrue(BlueprintEngine.fullVoiceGuide(helped))

        // A phone that can't be heard leads with the screen and shows its replies.
        val deaf = BlueprintEngine.compose(AbilityProfile(hearing = Need.HIGH), Prefs(), now = 0L)
        assertFalse(deaf.voice.voiceFirst)
        assertEquals(VoiceReplies.TEXT, deaf.voice.replies)

        // What the senior chose wins over the engine.
        val chosen = BlueprintEngine.compose(helped, Prefs(textScale = 1.3f, theme = ThemeMode.WARM, voiceFirst = false), now = 0L)
        assertEquals(1.3f, chosen.type.scale)
        assertEquals(ThemeMode.WARM, chosen.theme)
        assertFalse(chosen.voice.voiceFirst)
    }

    @Test
    fun safetyFloorRestoresTheCallPathAndBounds() {
        // Prefs that name only MESSAGES compose a blueprint without CALLS, which is the case the
        // floor must repair.
        val bare = BlueprintEngine.compose(AbilityProfile(), Prefs(modules = setOf(ModuleId.MESSAGES)), now = 0L)
        assertFalse(ModuleId.CALLS in bare.modules)

        // Every bound is broken at once: the scale is below the smallest, the rate is above the
        // cap, captions are off, there is no SOS countdown and there are no reminder repeats.
        val floored = BlueprintEngine.enforceSafetyFloor(
            bare.copy(
                type = bare.type.copy(scale = 0.5f),
                voice = bare.voice.copy(rate = 3f, replies = VoiceReplies.TEXT),
                feedback = bare.feedback.copy(captions = false),
                sos = bare.sos.copy(cancelCountdownS = 0),
                reminders = bare.reminders.copy(repeat = 0),
            ),
        )
        assertTrue(ModuleId.CALLS in floored.modules)
        assertEquals(TileId.CALL, floored.tiles.first())
        assertEquals(TypeScales.ALL.first(), floored.type.scale)
        // A rate of 3 is clamped down to 1.3.
        assertEquals(1.3f, floored.voice.rate)
        assertTrue(floored.feedback.captions)
        assertEquals(3, floored.sos.cancelCountdownS)
        assertEquals(1, floored.reminders.repeat)
        // Applying the floor to its own output returns an equal blueprint.
        assertEquals(floored, BlueprintEngine.enforceSafetyFloor(floored))
    }
}
