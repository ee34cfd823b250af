package app.aldebex.network.talk

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TonesTest {

    @Test
    fun notesLastTheirLengthAtTheirPitchAndJoinWithoutAClick() {
        val rate = 24_000
        val pcm = Tones.notes(listOf(659 to 120, 880 to 120, 1175 to 220), rate, 0.8)

        // 120 ms at 24 kHz is 2,880 samples; 220 ms is 5,280.
        assertEquals(2_880 + 2_880 + 5_280, pcm.size)
        // The first note crosses zero twice a cycle: 659 Hz for 0.12 s is about 158 crossings.
        val first = pcm.copyOfRange(0, 2_880)
        val crossings = (1 until first.size).count { (first[it - 1] < 0) != (first[it] < 0) }
        assertTrue("crossings $crossings", abs(crossings - 158) <= 3)
        // Loud inside a note, never over the gain, and near silence where the notes meet.
        val peak = pcm.maxOf { abs(it.toInt()) }
        assertTrue(peak <= 0.8 * Short.MAX_VALUE + 1 && peak > 0.75 * Short.MAX_VALUE)
        for (edge in listOf(0, 2_879, 2_880, 5_759, 5_760, pcm.size - 1)) {
            assertTrue("sample $edge is ${pcm[edge]}", abs(pcm[edge].toInt()) < 0.05 * Short.MAX_VALUE)
        }
    }
}
