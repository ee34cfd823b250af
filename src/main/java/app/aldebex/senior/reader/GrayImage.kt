package app.aldebex.senior.reader

/**
 * A grey image, one byte per pixel, row by row.
 */
class GrayImage(val pixels: ByteArray, val width: Int, val height: Int) {

    init {
        require(width > 0 && height > 0 && pixels.size == width * height) {
            "bad grey image ${width}x$height / ${pixels.size}"
        }
    }

    /** The image turned a quarter turn; sideways prices become horizontal. */
    fun rotated90(clockwise: Boolean): GrayImage {
        val rotated = ByteArray(pixels.size)
        val newWidth = height
        val newHeight = width
        for (y in 0 until height) for (x in 0 until width) {
            // For a 3x2 image turned clockwise, source pixel (0,0) lands at (1,0), the top-right
            // corner of the 2x3 result; anticlockwise it lands at (0,2), bottom-left.
            val newX = if (clockwise) height - 1 - y else y
            val newY = if (clockwise) x else width - 1 - x
            rotated[newY * newWidth + newX] = pixels[y * width + x]
        }
        return GrayImage(rotated, newWidth, newHeight)
    }

    /** Cuts out the given box, clamped to the image and at least one pixel in size. */
    fun crop(left: Int, top: Int, right: Int, bottom: Int): GrayImage {
        val l = left.coerceIn(0, width - 1)
        val t = top.coerceIn(0, height - 1)
        // Right and bottom are kept at least one past left and top, so a box that is empty,
        // inverted or wholly outside still yields a one-pixel-wide strip at the nearest edge.
        val r = right.coerceIn(l + 1, width)
        val b = bottom.coerceIn(t + 1, height)
        val cw = r - l
        val chop = ByteArray(cw * (b - t))
        for (y in t until b) System.arraycopy(pixels, y * width + l, chop, (y - t) * cw, cw)
        return GrayImage(chop, cw, b - t)
    }

    /** Twice as big, averaging neighbouring source pixels. */
    fun doubled(): GrayImage {
        val w2 = width * 2
        val h2 = height * 2
        val big = ByteArray(w2 * h2)
        // Reads past the last row or column fall back to that row or column, so edge pixels
        // average with themselves.
        fun at(x: Int, y: Int) =
            pixels[y.coerceAtMost(height - 1) * width + x.coerceAtMost(width - 1)].toInt() and 0xFF
        for (y in 0 until h2) for (x in 0 until w2) {
            val sx = x / 2
            val sy = y / 2
            // An even x and y copy the source pixel exactly; an odd x or y averages it with its
            // right or lower neighbour, e.g. x = 3 averages source columns 1 and 2.
            val average = (at(sx, sy) + at(sx + (x and 1), sy) +
                at(sx, sy + (y and 1)) + at(sx + (x and 1), sy + (y and 1))) / 4
            big[y * w2 + x] = average.toByte()
        }
        return GrayImage(big, w2, h2)
    }
}
