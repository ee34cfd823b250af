package app.aldebex.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The design system's glyphs, drawn like `senior.ui.SeniorIcons`: a 24×24 grid, a 1.8 stroke with
 * round caps and joins, each [ImageVector] built on first access. Tinting replaces the black ink.
 */
object AldebexIcons {

    val check: ImageVector by lazy { icon("check", arrayOf("M5 12.5l4.5 4.5L19 7.5")) }
    val close: ImageVector by lazy { icon("close", arrayOf("M6 6l12 12M18 6L6 18")) }
    val mic: ImageVector by lazy {
        icon(
            "mic",
            arrayOf("M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0z", "M5.5 11a6.5 6.5 0 0 0 13 0", "M12 17.5V21M9 21h6"),
        )
    }
    /** A capsule lying on the diagonal, split across its middle. */
    val pill: ImageVector by lazy {
        icon(
            "pill",
            arrayOf("M10.5 18.5L18.5 10.5A3.5 3.5 0 0 0 13.5 5.5L5.5 13.5A3.5 3.5 0 0 0 10.5 18.5z", "M9.5 9.5l5 5"),
        )
    }
    val clock: ImageVector by lazy { icon("clock", arrayOf(circle(12f, 12f, 9f), "M12 7v5l3.5 2")) }
    val battery: ImageVector by lazy { icon("battery", arrayOf("M3 8h15v8H3z", "M20.5 10.5v3", "M6 11v2")) }
    val calendar: ImageVector by lazy {
        icon("calendar", arrayOf("M4 6h16v14H4z", "M4 10h16", "M8 3.5v4M16 3.5v4"))
    }
    /** A handset. */
    val call: ImageVector by lazy {
        icon(
            "call",
            arrayOf("M5 4h3.5l2 5-2.3 1.4a11 11 0 0 0 5.4 5.4L15 13.5l5 2V19a2 2 0 0 1-2 2A15 15 0 0 1 3 6a2 2 0 0 1 2-2z"),
        )
    }
    val eye: ImageVector by lazy { icon("eye", arrayOf("M2.5 12Q12 2.5 21.5 12Q12 21.5 2.5 12z", circle(12f, 12f, 3f))) }
    val gift: ImageVector by lazy {
        icon(
            "gift",
            arrayOf(
                "M4 10h16v4H4z",
                "M5.5 14v6.5h13V14M12 10v10.5",
                // the bow
                "M12 10c-1.5-3.5-5.5-4-5-1.5.3 1.5 5 1.5 5 1.5zM12 10c1.5-3.5 5.5-4 5-1.5-.3 1.5-5 1.5-5 1.5z",
            ),
        )
    }
    val heart: ImageVector by lazy {
        icon("heart", arrayOf("M12 20c-3-2-7.5-5.5-7.5-10A4 4 0 0 1 12 7.5 4 4 0 0 1 19.5 10c0 4.5-4.5 8-7.5 10z"))
    }
    val home: ImageVector by lazy { icon("home", arrayOf("M4 11l8-7 8 7", "M6 9.5V20h12V9.5", "M10 20v-5.5h4V20")) }
    val location: ImageVector by lazy {
        icon("location", arrayOf("M12 21c-2.5-2.5-6.5-6.5-6.5-11a6.5 6.5 0 0 1 13 0c0 4.5-4 8.5-6.5 11z", circle(12f, 10f, 2.3f)))
    }
    /** A speech bubble. */
    val message: ImageVector by lazy { icon("message", arrayOf("M4 5h16v11h-9l-5 4v-4H4z")) }
    val photo: ImageVector by lazy {
        icon("photo", arrayOf("M3.5 5h17v14h-17z", circle(9f, 10f, 1.8f), "M3.5 17l5-5 4 4 3-3 5 5"))
    }
    val shield: ImageVector by lazy {
        icon(
            "shield",
            arrayOf("M12 3l7.5 3v5.5c0 4.5-3.2 8-7.5 9.5-4.3-1.5-7.5-5-7.5-9.5V6z", "M8.8 12.2l2.2 2.2 4.2-4.4"),
        )
    }
    /**
     * The warning triangle. The round caps turn the 0.1-long segment into the dot, as in
     * SeniorIcons.Info.
     */
    val sos: ImageVector by lazy { icon("sos", arrayOf("M12 3.5L21 19.5H3z", "M12 9.5v5M12 17v.1")) }
    val user: ImageVector by lazy { icon("user", arrayOf(circle(12f, 8f, 3.8f), "M4.5 20.5a7.5 7.5 0 0 1 15 0")) }
    val users: ImageVector by lazy {
        icon(
            "users",
            arrayOf(
                circle(9f, 8.5f, 3.3f),
                "M2.8 20a6.2 6.2 0 0 1 12.4 0",
                "M15.5 5.5a3.2 3.2 0 0 1 0 6.2M17.5 14.2a6.2 6.2 0 0 1 3.7 5.8",
            ),
        )
    }
    /** Three dots, for the home page's "more" tile. */
    val more: ImageVector by lazy {
        icon("more", arrayOf(circle(5.5f, 12f, 1.4f), circle(12f, 12f, 1.4f), circle(18.5f, 12f, 1.4f)))
    }
    /** A lightning bolt, shown beside the battery while charging. */
    val charging: ImageVector by lazy { icon("charging", arrayOf("M13 2.5L5.5 13.5h6l-1 8 8-11.5h-6z")) }
    /** Waves crossed out, shown while the phone is offline. */
    val offline: ImageVector by lazy {
        icon(
            "offline",
            arrayOf("M2.5 8.5a14 14 0 0 1 19 0M5.5 12a9.5 9.5 0 0 1 13 0M8.8 15.3a4.8 4.8 0 0 1 6.4 0M12 19v.1", "M4 4l16 16"),
        )
    }

    // ----- internals -----

    /** Two half arcs, because an SVG arc that ends where it starts draws nothing. */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    private fun icon(name: String, paths: Array<String>): ImageVector {
        // The viewport matches the 24 dp default size, so the 1.8 stroke scales with the icon.
        val b = ImageVector.Builder(
            name = "aldebex.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        paths.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
