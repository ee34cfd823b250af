package app.aldebex.senior.reader

import android.graphics.Bitmap

/**
 * Preprocessing that feeds Tesseract a conditioned grayscale at a fixed working
 * resolution rather than whatever resolution the source image has.
 */
object OcrImage {
    const val MAX_SIDE = 1800

    /** Target size keeping aspect, capping the longest edge, no upscaling. */
    fun targetSize(
        width: Int,
        height: Int,
        maxSide: Int = MAX_SIDE,
    ): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (longest <= maxSide) return width to height
        // The Long product avoids Int overflow, and the floor of 1 keeps very thin images at least
        // one pixel wide. For example, 4000x3000 with a cap of 1800 gives 1800x1350.
        fun scaled(side: Int): Int = (side.toLong() * maxSide / longest).toInt().coerceAtLeast(1)
        return scaled(width) to scaled(height)
    }

    /** Row-major ARGB → luminance bytes. Alpha is composited against white so
     * transparent areas read as paper, not ink. */
    fun toGray(argb: IntArray): ByteArray {
        val out = ByteArray(argb.size)
        for (i in argb.indices) {
            val p = argb[i]
            val a = (p ushr 24) and 0xFF
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // The weights sum to 256, so the shift divides by 256: pure white gives (256 * 255)
            // shr 8 = 255.
            val lum = (77 * r + 150 * g + 29 * b) shr 8
            // Fully transparent pixels come out as 255. At alpha 128 a black pixel becomes (0 *
            // 128 + 255 * 127) / 255 = 127.
            val composited = if (a == 0xFF) lum else (lum * a + 255 * (0xFF - a)) / 0xFF
            out[i] = composited.toByte()
        }
        return out
    }

    /** Percentile contrast stretch on a mutable gray array. Conservative by
     * design: if the image already spans a wide range it is left untouched. */
    fun stretchContrast(
        gray: ByteArray,
        clip: Float = 0.01f,
    ): ByteArray {
        if (gray.isEmpty()) return gray
        val hist = IntArray(256)
        for (b in gray) hist[b.toInt() and 0xFF]++
        val cut = (gray.size * clip).toInt()
        var lo = 0
        var acc = hist[0]
        // lo ends on the first level at which more than `cut` pixels lie at or below it. hi does
        // the same from the bright end.
        while (lo < 255 && acc <= cut) acc += hist[++lo]
        var hi = 255
        acc = hist[255]
        while (hi > 0 && acc <= cut) acc += hist[--hi]
        // The hi > lo check also keeps the division below from dividing by zero on a single-tone
        // image.
        if (hi - lo < 200 && hi > lo) {
            // meaningful headroom to stretch; otherwise already even, leave as is
            val table = ByteArray(256)
            for (i in 0..255) {
                // For example, with lo = 50 and hi = 150, level 100 maps to 50 * 255 / 100 = 127.
                // Levels outside the range clamp to 0 or 255.
                val v = (i - lo).coerceIn(0, hi - lo) * 255 / (hi - lo)
                table[i] = v.toByte()
            }
            for (i in gray.indices) gray[i] = table[gray[i].toInt() and 0xFF]
        }
        return gray
    }

    /** Full pipeline from a bitmap to a prepared [GrayImage]. */
    fun prepare(
        bitmap: Bitmap,
        maxSide: Int = MAX_SIDE,
        stretch: Boolean = true,
    ): GrayImage {
        val (w, h) = targetSize(bitmap.width, bitmap.height, maxSide)
        var current = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        try {
            // Stepped downscale: halve repeatedly while the result still covers
            // the target size, then resize to it exactly.
            while (current.width / 2 >= w && current.height / 2 >= h && current.width / 2 > 0 && current.height / 2 > 0 && current.width > w) {
                current = replace(current, Bitmap.createScaledBitmap(current, current.width / 2, current.height / 2, true), bitmap)
            }
            if (current.width != w || current.height != h) {
                current = replace(current, Bitmap.createScaledBitmap(current, w, h, true), bitmap)
            }
            val argb = IntArray(w * h)
            current.getPixels(argb, 0, w, 0, 0, w, h)
            val gray = toGray(argb)
            return GrayImage(if (stretch) stretchContrast(gray) else gray, w, h)
        } finally {
            // Only intermediate bitmaps are recycled here, never the caller's.
            if (current !== bitmap) current.recycle()
        }
    }

    private fun replace(
        old: Bitmap,
        new: Bitmap,
        original: Bitmap,
    ): Bitmap {
        // createScaledBitmap can hand back its source unchanged. Recycling it then would destroy
        // the bitmap just returned.
        if (old !== new && old !== original) old.recycle()
        return new
    }
}
