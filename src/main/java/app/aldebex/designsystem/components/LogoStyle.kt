package app.aldebex.designsystem.components

import androidx.compose.ui.graphics.Color

import app.aldebex.designsystem.theme.AldebexColors

/** How the logo is rendered. */
sealed interface LogoStyle {
    /** The mark in its own palette. */
    data object Mark : LogoStyle

    /**
     * Renders the glyph alone, flattened to the [color] ink.
     *
     * [light] is the secondary ink; it defaults to zaferan500.
     */
    data class Glyph(val color: Color, val light: Color = AldebexColors.zaferan500) : LogoStyle

    /**
     * A flat [background] field with a [foreground] mark.
     *
     * [light] is the secondary ink; it defaults to zaferan500.
     */
    data class Flat(
        val background: Color,
        val foreground: Color,
        val light: Color = AldebexColors.zaferan500,
    ) : LogoStyle

    /**
     * The lantern construction.
     *
     *  - [onDark] renders it for a dark canvas.
     *  - [hamrah] selects the hamrah variant.
     */
    data class Lantern(
        val onDark: Boolean = false,
        val hamrah: Boolean = false,
    ) : LogoStyle

    /** The hamrah variant of [Mark]. */
    data object MarkHamrah : LogoStyle
}
