/*
 * Turns SVG path strings into cached 24-unit icon vectors. Each public property is lazy, so its
 * vector is built on first read and the same instance is returned afterwards. Its initializer
 * hands icon a name, an array of path strings and, optionally, the indexes of paths to fill.
 * circle writes a circle as two half arcs with the large-arc flag set, so circles can sit in those
 * arrays beside hand-written paths: circle(12f, 12f, 3f) moves to 9.0,12.0, arcs 6.0 to the right,
 * then 6.0 back. icon parses each string with addPathNodes and adds every path to one builder with
 * identical black stroke settings.
 */
package app.aldebex.senior.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Unified `senior.*` icon system — every glyph drawn on a common 24×24 grid
 * with a 1.8 stroke, round caps and joins. Built lazily as [ImageVector]s.
 */
object SeniorIcons {

    val back: ImageVector by lazy { icon("back", arrayOf("M5 12h14M13 6l6 6-6 6")) }
    val forward: ImageVector by lazy { icon("fwd", arrayOf("M19 12H5M11 6l-6 6 6 6")) }
    /**
     * The spokes run from 9.2 to 6.8 units out from the center, for example 12,2.8 to 12,5.2, so
     * their inner ends stop 0.3 short of the 6.5 ring. The 1.8 stroke closes that gap on screen.
     */
    val settings: ImageVector by lazy {
        icon(
            "settings",
            arrayOf(
                circle(12f, 12f, 3f),
                // spokes
                "M12 2.8v2.4M12 18.8v2.4M2.8 12h2.4M18.8 12h2.4M5.5 5.5l1.7 1.7M16.8 16.8l1.7 1.7M5.5 18.5l1.7-1.7M16.8 7.2l1.7-1.7",
                // gear ring
                circle(12f, 12f, 6.5f),
            ),
        )
    }
    val plus: ImageVector by lazy { icon("plus", arrayOf("M12 5v14M5 12h14")) }
    val minus: ImageVector by lazy { icon("minus", arrayOf("M5 12h14")) }
    val edit: ImageVector by lazy {
        icon(
            "edit",
            arrayOf("M4 20h4L19 9l-4-4L4 16v4z", "M13.5 6.5l4 4"),
        )
    }
    val trash: ImageVector by lazy {
        icon(
            "trash",
            arrayOf("M4 7h16M9 7V4.5h6V7M6.5 7l1 13h9l1-13", "M10 11v5M14 11v5"),
        )
    }
    /**
     * Each dot has radius 1.4 and is stroked at 1.8, so it is 4.6 across with a hole only 1.0
     * wide. The nine therefore read as near-solid dots on a 6-unit pitch.
     */
    val keypad: ImageVector by lazy {
        icon(
            "keypad",
            arrayOf(
                circle(6f, 5f, 1.4f), circle(12f, 5f, 1.4f), circle(18f, 5f, 1.4f),
                circle(6f, 11f, 1.4f), circle(12f, 11f, 1.4f), circle(18f, 11f, 1.4f),
                circle(6f, 17f, 1.4f), circle(12f, 17f, 1.4f), circle(18f, 17f, 1.4f),
            ),
        )
    }
    val send: ImageVector by lazy {
        icon("send", arrayOf("M20 4L3 11l7 2.5L12.5 21 20 4z", "M10 13.5l4-4"))
    }
    val torch: ImageVector by lazy {
        icon(
            "torch",
            arrayOf("M8 3h8l-1 6H9L8 3z", "M9 9h6v11a1.5 1.5 0 0 1-1.5 1.5h-3A1.5 1.5 0 0 1 9 20V9z", "M12 13v3"),
        )
    }
    val camera: ImageVector by lazy {
        icon("camera", arrayOf("M4 8h3.5L9 5.5h6L16.5 8H20v11H4V8z", circle(12f, 13.2f, 3.6f)))
    }
    /**
     * setOf(1) is a zero-based index into the array, so the circle at index 0 stays stroke-only.
     * The half disc reuses the 8.5 radius, so its fill meets the outline.
     */
    val contrast: ImageVector by lazy {
        // the second path (half disc) is filled
        icon("contrast", arrayOf(circle(12f, 12f, 8.5f), "M12 3.5v17a8.5 8.5 0 0 0 0-17z"), setOf(1))
    }
    val zoomIn: ImageVector by lazy {
        icon("zoomin", arrayOf(circle(10.5f, 10.5f, 6.5f), "M15.5 15.5L20 20M10.5 7.5v6M7.5 10.5h6"))
    }
    val play: ImageVector by lazy { icon("play", arrayOf("M7 4.5v15l13-7.5-13-7.5z")) }
    val pause: ImageVector by lazy { icon("pause", arrayOf("M7.5 5v14M16.5 5v14")) }
    val stop: ImageVector by lazy { icon("stop", arrayOf("M6 6h12v12H6z")) }
    val repeat: ImageVector by lazy {
        icon("repeat", arrayOf("M4 12a7 7 0 0 1 12-5l2 2M20 12a7 7 0 0 1-12 5l-2-2", "M18 4v5h-5M6 20v-5h5"))
    }
    val bell: ImageVector by lazy {
        icon("bell", arrayOf("M6 16V11a6 6 0 0 1 12 0v5l1.5 2h-15L6 16z", "M10 20.5a2 2 0 0 0 4 0"))
    }
    val phone: ImageVector by lazy {
        icon(
            "phone",
            arrayOf("M8 2.5h8a1.5 1.5 0 0 1 1.5 1.5v16a1.5 1.5 0 0 1-1.5 1.5H8A1.5 1.5 0 0 1 6.5 20V4A1.5 1.5 0 0 1 8 2.5z", "M11 18.5h2"),
        )
    }
    val qr: ImageVector by lazy {
        icon(
            "qr",
            arrayOf(
                "M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4z",
                "M14 14h2v2h-2zM18 18h2v2h-2zM14 18h2M18 14h2",
            ),
        )
    }
    val link: ImageVector by lazy {
        icon("link", arrayOf("M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1", "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1"))
    }
    val lock: ImageVector by lazy {
        icon("lock", arrayOf("M6 11h12v9H6z", "M8.5 11V8a3.5 3.5 0 0 1 7 0v3"))
    }
    val info: ImageVector by lazy {
        // The round caps turn the 0.1-long segment into a dot about 1.8 across, and the keyboard
        // keys use the same method.
        icon("info", arrayOf(circle(12f, 12f, 9f), "M12 11v5.5M12 7.8v.1"))
    }
    val exit: ImageVector by lazy {
        icon("exit", arrayOf("M10 4H5v16h5", "M14 8l4 4-4 4M18 12H9"))
    }

    // --- pictograms ---
    val smile: ImageVector by lazy {
        // The mouth arc runs left to right with sweep flag 0, which bows it downward. The eyes
        // have radius 0.6, so the stroke fills them into dots 3.0 across.
        icon("smile", arrayOf(circle(12f, 12f, 9f), "M8.5 14a4.5 4.5 0 0 0 7 0", circle(9f, 9.5f, 0.6f), circle(15f, 9.5f, 0.6f)))
    }
    val neutral: ImageVector by lazy {
        icon("neutral", arrayOf(circle(12f, 12f, 9f), "M8.5 15h7", circle(9f, 9.5f, 0.6f), circle(15f, 9.5f, 0.6f)))
    }
    val sad: ImageVector by lazy {
        // This is the same face as smile, but sweep flag 1 bows the mouth upward.
        icon("sad", arrayOf(circle(12f, 12f, 9f), "M8.5 16a4.5 4.5 0 0 1 7 0", circle(9f, 9.5f, 0.6f), circle(15f, 9.5f, 0.6f)))
    }
    val speaker: ImageVector by lazy {
        icon("speaker", arrayOf("M4 9.5v5h3.5L12 18.5v-13L7.5 9.5H4z", "M15.5 9a4.2 4.2 0 0 1 0 6M18 6.5a7.8 7.8 0 0 1 0 11"))
    }
    val keyboard: ImageVector by lazy {
        icon("keyboard", arrayOf("M3 7h18v11H3z", "M6.5 10.5h.1M10 10.5h.1M13.5 10.5h.1M17 10.5h.1M8 14.5h8"))
    }
    val ambulance: ImageVector by lazy {
        icon(
            "ambulance",
            arrayOf("M3 7h11v9H3zM14 10h4l3 3v3h-7", circle(7f, 17.5f, 1.8f), circle(17f, 17.5f, 1.8f), "M8.5 9v4M6.5 11h4"),
        )
    }
    /**
     * Radius 2 with the 1.8 stroke leaves an open hole 2.2 wide, so these nine read as rings,
     * unlike the near-solid keypad dots.
     */
    val apps: ImageVector by lazy {
        icon(
            "apps",
            arrayOf(
                circle(6f, 6f, 2f), circle(12f, 6f, 2f), circle(18f, 6f, 2f),
                circle(6f, 12f, 2f), circle(12f, 12f, 2f), circle(18f, 12f, 2f),
                circle(6f, 18f, 2f), circle(12f, 18f, 2f), circle(18f, 18f, 2f),
            ),
        )
    }
    val refresh: ImageVector by lazy { icon("refresh", arrayOf("M20 12a8 8 0 1 1-2.3-5.7", "M20 4v5h-5")) }
    val history: ImageVector by lazy {
        icon("history", arrayOf("M4 12a8 8 0 1 0 2.3-5.7", "M4 4v4.5h4.5", "M12 8v4.5l3 1.8"))
    }
    val swap: ImageVector by lazy {
        icon("swap", arrayOf("M7 4L4 7l3 3M4 7h13M17 20l3-3-3-3M20 17H7"))
    }

    // ----- internals -----

    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0"

    /**
     * filledIdx holds zero-based positions in paths. An index outside the array matches nothing
     * and is ignored, and an empty array builds a vector with no paths. The name gets a senior.
     * prefix.
     */
    private fun icon(name: String, paths: Array<String>, filledIdx: Set<Int> = emptySet()): ImageVector {
        // The viewport and the default size are both 24, so one path unit is one dp at the default
        // size.
        val b = ImageVector.Builder(
            name = "senior.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Paths are added in array order, so later entries paint over earlier ones.
        paths.forEachIndexed { i, d ->
            val filled = i in filledIdx
            // A filled path is still stroked, so its visible shape extends 0.9 beyond its outline
            // on every side.
            b.addPath(
                pathData = addPathNodes(d),
                fill = if (filled) SolidColor(Color.Black) else null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
