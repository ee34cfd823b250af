package app.aldebex.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Access point for the current tokens, read from [LocalAldebexTokens].
 */
object AldebexTheme {
    /**
     * Each getter reads the nearest provided LocalAldebexTokens, so it only works during composition
     * and follows the innermost provider.
     */
    val tokens: AldebexTokens
        @Composable @ReadOnlyComposable get() = LocalAldebexTokens.current
    val colors: AldebexColorScheme
        @Composable @ReadOnlyComposable get() = LocalAldebexTokens.current.colors
    val type: AldebexTypeScale
        @Composable @ReadOnlyComposable get() = LocalAldebexTokens.current.type
}
