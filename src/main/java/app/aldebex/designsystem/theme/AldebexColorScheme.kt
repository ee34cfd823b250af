package app.aldebex.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The colours every screen draws with. Each `onX` colour is the ink for text and icons on an `X`
 * fill. [borderWidth] belongs here because the contrast theme outlines what the warm theme only
 * tints.
 */
@Immutable
data class AldebexColorScheme(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val text: Color,
    val textSecondary: Color,
    val accent: Color,
    val onAccent: Color,
    val success: Color,
    val onSuccess: Color,
    val danger: Color,
    val onDanger: Color,
    /** Calls for a look without alarm: reminders, requests, warnings. */
    val attention: Color,
    val border: Color,
    val borderWidth: Dp,
    val isHighContrast: Boolean,
) {
    companion object {
        /** The default theme: dark ink on warm paper, turquoise accent. */
        val warm = AldebexColorScheme(
            background = AldebexColors.paper,
            surface = Color.White,
            surfaceVariant = AldebexColors.sand,
            text = AldebexColors.ink,
            textSecondary = AldebexColors.ink.copy(alpha = 0.72f),
            accent = AldebexColors.firoozeh700,
            onAccent = Color.White,
            success = AldebexColors.pesteh700,
            onSuccess = Color.White,
            danger = AldebexColors.anar600,
            onDanger = Color.White,
            attention = AldebexColors.zaferan500,
            border = AldebexColors.ink.copy(alpha = 0.18f),
            borderWidth = 1.dp,
            isHighContrast = false,
        )

        /**
         * The high-contrast theme: white and saffron on black, every surface outlined with a thick
         * white border. Its dark background is why MainActivity asks for light system-bar icons.
         */
        val contrast = AldebexColorScheme(
            background = Color.Black,
            surface = AldebexColors.surmeh900,
            surfaceVariant = AldebexColors.surmeh800,
            text = Color.White,
            textSecondary = AldebexColors.paper,
            accent = AldebexColors.zaferan500,
            onAccent = Color.Black,
            success = AldebexColors.firoozeh300,
            onSuccess = Color.Black,
            danger = AldebexColors.anar600,
            onDanger = Color.White,
            attention = AldebexColors.zaferan500,
            border = Color.White,
            borderWidth = 3.dp,
            isHighContrast = true,
        )
    }
}
