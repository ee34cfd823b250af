/*
 * Helpers for comparing recognized text: digits are kept after Persian-to-Latin conversion, and
 * two boxes count as one spot when they overlap on both axes.
 */
package app.aldebex.senior.reader

import app.aldebex.engine.text.PersianDigits

internal fun digitsOf(text: String): String =
    PersianDigits.toLatin(text).filter { it in '0'..'9' }

internal fun sameSpot(
    aLeft: Int, aTop: Int, aRight: Int, aBottom: Int,
    bLeft: Int, bTop: Int, bRight: Int, bBottom: Int,
): Boolean {
    val w = minOf(aRight, bRight) - maxOf(aLeft, bLeft)
    val h = minOf(aBottom, bBottom) - maxOf(aTop, bTop)
    if (w <= 0 || h <= 0) return false
    // Overlap must exceed half the smaller box on each axis. For example, 0..10 and 4..14 overlap
    // by 6, and 6*2=12 > 10, so that axis passes.
    return w * 2 > minOf(aRight - aLeft, bRight - bLeft) &&
        h * 2 > minOf(aBottom - aTop, bBottom - bTop)
}

internal fun sameSpotAs(w: OcrWord, o: OcrWord): Boolean =
    sameSpot(w.left, w.top, w.right, w.bottom, o.left, o.top, o.right, o.bottom)
