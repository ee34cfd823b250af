package app.aldebex.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.AldebexTheme

/**
 * A round picture of a person: the [photo] when there is one, otherwise the first letter of
 * [name] on a colour that the name picks, so one person keeps one colour everywhere. Screen
 * readers hear [contentDescription]; pass null where the name is already read beside it.
 */
@Composable
fun ContactAvatar(
    name: String,
    photo: Painter? = null,
    size: Dp,
    contentDescription: String? = name,
) {
    val c = AldebexTheme.colors
    var box = Modifier
        .size(size)
        .clip(CircleShape)
    if (c.isHighContrast) box = box.border(c.borderWidth, c.border, CircleShape)
    if (contentDescription != null) box = box.semantics { this.contentDescription = contentDescription }
    if (photo != null) {
        Image(photo, contentDescription = null, modifier = box, contentScale = ContentScale.Crop)
        return
    }
    // The sum of the code points stays the same from run to run, unlike a salted hash.
    val (fill, ink) = avatarColors[name.sumOf { it.code } % avatarColors.size]
    Box(box.background(fill), contentAlignment = Alignment.Center) {
        Text(
            name.trim().take(1).ifEmpty { "؟" },
            color = ink,
            // The letter follows the circle, not the type scale, so it always fits.
            style = AldebexTheme.type.title.copy(
                fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() },
                lineHeight = with(LocalDensity.current) { (size * 0.6f).toSp() },
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/** Fills with the ink that reads on them. */
private val avatarColors = listOf(
    AldebexColors.firoozeh700 to Color.White,
    AldebexColors.zaferan500 to AldebexColors.ink,
    AldebexColors.pesteh700 to Color.White,
    AldebexColors.surmeh800 to Color.White,
    AldebexColors.anar600 to Color.White,
)
