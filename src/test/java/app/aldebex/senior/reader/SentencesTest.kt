/*
 * Checks how Sentences turns OCR text into speakable units. It splits at sentence ends while
 * joining a sentence that runs across a line break, and packs an over-long sentence into pieces no
 * longer than MAX_UNIT_CHARS. When speaking, it replaces each ellipsis gap marker with a given
 * word.
 */
package app.aldebex.senior.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SentencesTest {

    @Test
    fun cutsAtSentenceEndsOnlyAcrossLines() {
        val text = OcrResult.Text(
            lines = emptyList(),
            paragraphs = listOf(
                listOf("سلام مادر جان. قرص فشار", "را بعد از صبحانه بخورید."),
                listOf("دوز ۲.۵ میلی‌گرم است؟ بله … خوب!"),
            ),
        )
        assertEquals(
            listOf("سلام مادر جان.", "قرص فشار را بعد از صبحانه بخورید.", "دوز ۲.۵ میلی‌گرم است؟", "بله … خوب!"),
            Sentences.split(text),
        )
        // A plain list of lines is accepted too, and trailing text without a final stop still
        // forms its own unit.
        assertEquals(listOf("Take one.", "Then rest"), Sentences.split(listOf("Take one.", "Then rest")))
    }

    @Test
    fun longSentenceIsPackedByLinesWithoutLoss() {
        val lines = List(6) { "این خط شمارهٔ $it از یک جملهٔ بسیار بلند است" }
        val units = Sentences.split(OcrResult.Text(lines))
        assertTrue(units.size > 1)
        assertTrue(units.all { it.length <= Sentences.MAX_UNIT_CHARS })
        assertEquals(lines.joinToString(" "), units.joinToString(" "))
    }

    @Test
    fun gapMarkerIsSpokenAsTheGapWord() {
        assertEquals("قرص، ناخوانا، بخورید", Sentences.spoken("قرص … بخورید", "ناخوانا"))
        assertEquals("ناخوانا، قرص، ناخوانا", Sentences.spoken("… قرص …", "ناخوانا"))
        assertEquals("قرص را بخورید.", Sentences.spoken("قرص را بخورید.", "ناخوانا"))
    }
}
