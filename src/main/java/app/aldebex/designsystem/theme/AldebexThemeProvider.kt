/*
 * Themes content after a blueprint. The blueprint becomes AldebexTokens, their colours become a
 * light or dark Material colour scheme, and their type styles fill five Material typography slots.
 * Everything is then provided inside MaterialTheme. Each step is remembered under its own key: the
 * tokens under the blueprint, the colour scheme under the colours, and the typography under the
 * type scale. Steps whose inputs are unchanged are not rebuilt.
 */
package app.aldebex.designsystem.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import app.aldebex.model.Blueprint

/**
 * Themes [content] after [blueprint]: provides its [AldebexTokens] (read through the
 * [AldebexTheme] object), lays everything out right to left for Persian, and gives the Material
 * components inside (switches, text fields) the same colours, text styles and minimum touch
 * target.
 */
@Composable
fun AldebexTheme(blueprint: Blueprint, content: @Composable () -> Unit) {
    // Tokens are rebuilt only when the blueprint changes. A malformed accent hex throws here,
    // through AldebexColors.fromHex.
    val tokens = remember(blueprint) { AldebexTokens.of(blueprint) }
    val c = tokens.colors
    val type = tokens.type
    val material = remember(c) {
        // The contrast theme has a black background, so it starts from Material's dark defaults.
        // Any slot not mapped below keeps that default.
        if (c.isHighContrast) {
            darkColorScheme(
                primary = c.accent, onPrimary = c.onAccent,
                background = c.background, onBackground = c.text,
                surface = c.surface, onSurface = c.text,
                surfaceVariant = c.surfaceVariant, onSurfaceVariant = c.textSecondary,
                error = c.danger, onError = c.onDanger, outline = c.border,
            )
        } else {
            lightColorScheme(
                primary = c.accent, onPrimary = c.onAccent,
                background = c.background, onBackground = c.text,
                surface = c.surface, onSurface = c.text,
                surfaceVariant = c.surfaceVariant, onSurfaceVariant = c.textSecondary,
                error = c.danger, onError = c.onDanger, outline = c.border,
            )
        }
    }
    // Only these five slots get Vazirmatn. Material components that read any other slot use
    // Material's default styles.
    val typography = remember(type) {
        Typography(
            displayLarge = type.display,
            headlineMedium = type.headline,
            titleLarge = type.title,
            bodyLarge = type.body,
            labelLarge = type.caption,
        )
    }
    MaterialTheme(colorScheme = material, typography = typography) {
        // Nested inside MaterialTheme, these values win over any it provides for the same locals.
        // Material components grow to at least the blueprint's touch target.
        CompositionLocalProvider(
            LocalAldebexTokens provides tokens,
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalMinimumInteractiveComponentSize provides tokens.minTarget,
            LocalContentColor provides c.text,
            LocalTextStyle provides type.body,
            content = content,
        )
    }
}
