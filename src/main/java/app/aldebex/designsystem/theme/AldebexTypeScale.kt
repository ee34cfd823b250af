package app.aldebex.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import app.aldebex.designsystem.R

/** The five text styles, largest first. */
@Immutable
data class AldebexTypeScale(
    val display: TextStyle,
    val headline: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val caption: TextStyle,
) {
    companion object {
        /** Vazirmatn, the Persian typeface the design system ships in res/font. */
        val vazirmatn = FontFamily(
            Font(R.font.vazirmatn_regular, FontWeight.Normal),
            Font(R.font.vazirmatn_medium, FontWeight.Medium),
            Font(R.font.vazirmatn_bold, FontWeight.Bold),
            Font(R.font.vazirmatn_extrabold, FontWeight.ExtraBold),
            Font(R.font.vazirmatn_black, FontWeight.Black),
        )

        /**
         * The scale at [scale] times the base sizes (display 40, headline 30, title 24, body 21,
         * caption 18 sp), so a blueprint's type scale of 1.3 makes every style 30% larger. Lines
         * are 1.45 times the size apart, which Persian diacritics and dots need.
         */
        fun of(scale: Float): AldebexTypeScale = AldebexTypeScale(
            display = style(40f * scale, FontWeight.ExtraBold),
            headline = style(30f * scale, FontWeight.Bold),
            title = style(24f * scale, FontWeight.Bold),
            body = style(21f * scale, FontWeight.Normal),
            caption = style(18f * scale, FontWeight.Medium),
        )

        private fun style(size: Float, weight: FontWeight): TextStyle {
            val fontSize: TextUnit = size.sp
            return TextStyle(
                fontFamily = vazirmatn,
                fontWeight = weight,
                fontSize = fontSize,
                lineHeight = (size * 1.45f).sp,
                // Persian text runs right to left even when it starts with Latin digits or names.
                textDirection = TextDirection.Rtl,
            )
        }
    }
}
