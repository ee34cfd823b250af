package app.aldebex.designsystem.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import app.aldebex.designsystem.theme.AldebexColors

/**
 * The Aldebex logo, drawn in the given [style]: an eight-pointed star (the glyph) with a saffron
 * heart, on a turquoise disc for the mark, inside a lantern for the lantern construction. The
 * hamrah variants sit on night blue and add a small companion star. Drawn as shapes, so it stays
 * sharp at any size; the modifier gives the size.
 */
@Composable
fun AldebexLogo(modifier: Modifier = Modifier, style: LogoStyle = LogoStyle.Mark) {
    Canvas(modifier.semantics { contentDescription = "آلدبکس" }) {
        val side = min(size.width, size.height)
        val center = Offset(size.width / 2f, size.height / 2f)
        when (style) {
            LogoStyle.Mark -> {
                drawCircle(AldebexColors.firoozeh700, side / 2f, center)
                glyph(center, side * 0.34f, AldebexColors.paper, AldebexColors.zaferan500)
            }
            LogoStyle.MarkHamrah -> {
                drawCircle(AldebexColors.surmeh800, side / 2f, center)
                glyph(center, side * 0.3f, AldebexColors.paper, AldebexColors.zaferan500)
                companion(center, side, AldebexColors.zaferan500)
            }
            is LogoStyle.Glyph -> glyph(center, side * 0.48f, style.color, style.light)
            is LogoStyle.Flat -> {
                drawRoundRect(
                    style.background,
                    topLeft = Offset(center.x - side / 2f, center.y - side / 2f),
                    size = Size(side, side),
                    cornerRadius = CornerRadius(side * 0.22f),
                )
                glyph(center, side * 0.34f, style.foreground, style.light)
            }
            is LogoStyle.Lantern -> lantern(center, side, style)
        }
    }
}

/** The eight-pointed star of radius [r] in [ink], with a round heart in [light]. */
private fun DrawScope.glyph(center: Offset, r: Float, ink: Color, light: Color) {
    drawPath(star(center, r, r * 0.55f, 8), ink)
    drawCircle(light, r * 0.3f, center)
}

/** The hamrah variants' small companion star, up and to the right of the main one. */
private fun DrawScope.companion(center: Offset, side: Float, color: Color) {
    drawPath(star(Offset(center.x + side * 0.3f, center.y - side * 0.3f), side * 0.1f, side * 0.045f, 4), color)
}

/**
 * The lantern: a hanging ring, a cap, a rounded glass with the glyph inside, and a base. On a
 * dark canvas the lines are paper, otherwise night blue.
 */
private fun DrawScope.lantern(center: Offset, side: Float, style: LogoStyle.Lantern) {
    val ink = if (style.onDark) AldebexColors.paper else AldebexColors.surmeh900
    val line = Stroke(width = side * 0.045f)
    val glassW = side * 0.5f
    val glassH = side * 0.56f
    val glassTop = center.y - glassH / 2f + side * 0.06f
    // ring and cap
    drawCircle(ink, side * 0.06f, Offset(center.x, glassTop - side * 0.2f), style = line)
    val cap = Path().apply {
        moveTo(center.x - glassW * 0.35f, glassTop - side * 0.12f)
        lineTo(center.x + glassW * 0.35f, glassTop - side * 0.12f)
        lineTo(center.x + glassW / 2f, glassTop)
        lineTo(center.x - glassW / 2f, glassTop)
        close()
    }
    drawPath(cap, ink)
    // glass
    drawRoundRect(
        ink,
        topLeft = Offset(center.x - glassW / 2f, glassTop),
        size = Size(glassW, glassH),
        cornerRadius = CornerRadius(side * 0.08f),
        style = line,
    )
    val glassCenter = Offset(center.x, glassTop + glassH / 2f)
    glyph(glassCenter, glassW * 0.34f, AldebexColors.zaferan500, if (style.onDark) AldebexColors.paper else AldebexColors.firoozeh700)
    // base
    drawRoundRect(
        ink,
        topLeft = Offset(center.x - glassW * 0.6f, glassTop + glassH),
        size = Size(glassW * 1.2f, side * 0.07f),
        cornerRadius = CornerRadius(side * 0.03f),
    )
    if (style.hamrah) companion(glassCenter, side, AldebexColors.zaferan500)
}

/** A star with [points] tips of radius [outer] and notches of radius [inner], one tip straight up. */
private fun star(center: Offset, outer: Float, inner: Float, points: Int): Path = Path().apply {
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) outer else inner
        val a = -PI / 2 + i * PI / points
        val x = center.x + (r * cos(a)).toFloat()
        val y = center.y + (r * sin(a)).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
