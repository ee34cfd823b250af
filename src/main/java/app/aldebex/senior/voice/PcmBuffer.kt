package app.aldebex.senior.voice

import java.lang.System.arraycopy
import kotlin.math.min

/** Accumulates captured PCM samples, capped at [capacity] samples; samples past the cap are dropped. */
internal class PcmBuffer(private val capacity: Int) {
    private val data = ShortArray(capacity)
    private var size = 0
    /** Whether speech has been seen in the captured audio so far. */
    var hasSpeechSoFar = false
    fun add(chunk: ShortArray, n: Int) {
        // Clamped to the space left: once full, take is 0 and later chunks are dropped; n must not
        // exceed chunk.size.
        val take = min(n, capacity - size)
        if (take > 0) arraycopy(chunk, 0, data, size, take)
        size += take
    }
    /**
     * A copy of only the filled part.
     */
    fun toArray(): ShortArray = data.copyOf(size)
}
