package app.aldebex.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.aldebex.model.Blueprint
import app.aldebex.model.ModuleId
import app.aldebex.model.ThemeMode
import app.aldebex.model.VoiceReplies

/**
 * Everything the screens take from the senior's blueprint: colours, text sizes, the smallest
 * touch target, the enabled [modules] and the [voice] settings. [showCaptions] says whether
 * spoken lines are also written out; [textFirst] that replies are shown rather than spoken.
 */
@Immutable
data class AldebexTokens(
    val colors: AldebexColorScheme,
    val type: AldebexTypeScale,
    val minTarget: Dp,
    val modules: Set<ModuleId>,
    val voice: Blueprint.Voice,
    val showCaptions: Boolean,
    val textFirst: Boolean,
) {
    companion object {
        /**
         * The tokens for [blueprint]. The type scale multiplies every text size and the smallest
         * touch target (56 dp at scale 1, never less), so larger text also brings larger targets.
         * The theme picks the warm or the contrast colours; a blueprint accent colour replaces the
         * theme's accent, with black or white ink, whichever reads on it.
         */
        fun of(blueprint: Blueprint): AldebexTokens {
            val scale = blueprint.type.scale
            val scheme = when (blueprint.theme) {
                ThemeMode.WARM -> AldebexColorScheme.warm
                ThemeMode.CONTRAST -> AldebexColorScheme.contrast
            }
            val colors = blueprint.accentColor?.let { hex ->
                val accent = AldebexColors.fromHex(hex)
                scheme.copy(accent = accent, onAccent = if (accent.luminance() > 0.4f) Color.Black else Color.White)
            } ?: scheme
            return AldebexTokens(
                colors = colors,
                type = AldebexTypeScale.of(scale),
                minTarget = BASE_TARGET * maxOf(scale, 1f),
                modules = blueprint.modules,
                voice = blueprint.voice,
                showCaptions = blueprint.feedback.captions,
                textFirst = blueprint.voice.replies == VoiceReplies.TEXT,
            )
        }

        private val BASE_TARGET = 56.dp
    }
}

/**
 * The tokens in effect, provided by `AldebexTheme(blueprint) { … }` and read through the
 * [AldebexTheme] object. Outside a theme it holds the tokens of a default blueprint.
 */
val LocalAldebexTokens = staticCompositionLocalOf { AldebexTokens.of(Blueprint()) }
