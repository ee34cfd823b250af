package app.aldebex.engine.blueprint

import kotlin.math.abs

/** The text sizes the app offers, as multipliers of the base type scale, smallest first. */
object TypeScales {

    val ALL: List<Float> = listOf(1.0f, 1.15f, 1.3f, 1.5f, 1.75f, 2.0f)

    /** The offered scale closest to [scale]. */
    fun nearest(scale: Float): Float = ALL.minBy { abs(it - scale) }
}
