/*
 * Runs the OCR path end to end on the JVM. OcrModelStore copies the model files from the system's
 * tessdata directory into a temporary data path. TessBaseAPI then reads a bundled Persian page
 * image word by word, and every word must come back in order with a positive confidence. The API
 * is cleared and recycled in the finally block, whether or not an assertion fails.
 */
package app.aldebex.senior.reader

import com.googlecode.tesseract.android.TessBaseAPI
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The model store installs Debian's traineddata (tesseract-ocr-fas, -eng), whose sizes and
 * digests it pins, and the TessBaseAPI stand-in reads the Persian test page with it.
 */
class TesseractStandInTest {

    @Test
    fun readsPersianPageWithDebianModels() {
        val store = OcrModelStore(
            dataPath = Files.createTempDirectory("ocr").toFile(),
            openAsset = { name -> File("/usr/share/tesseract-ocr/5/tessdata", name).inputStream() },
        )
        val data = store.ensureInstalled()
        assertEquals("fas+eng", store.languages)

        val page = ImageIO.read(javaClass.getResource("/reader/page-fa.png"))
        // The page is redrawn into an 8-bit grayscale image, so its backing buffer holds exactly
        // one byte per pixel and can be handed over as raw data.
        val gray = BufferedImage(page.width, page.height, BufferedImage.TYPE_BYTE_GRAY)
        gray.graphics.drawImage(page, 0, 0, null)
        val pixels = (gray.raster.dataBuffer as DataBufferByte).data

        val api = TessBaseAPI()
        try {
            assertTrue(api.init(data.absolutePath, "fas", TessBaseAPI.OEM_LSTM_ONLY))
            api.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
            // One byte per pixel, and a row stride equal to the width, matching the TYPE_BYTE_GRAY
            // buffer built above.
            api.setImage(pixels, page.width, page.height, 1, page.width)
            api.getHOCRText(0)
            val words = mutableListOf<String>()
            val iterator = api.getResultIterator()!!
            iterator.begin()
            do {
                iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)?.let { words += it }
                assertTrue(iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) > 0f)
            } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
            // The iterator is deleted on its own, separately from the API cleanup in the finally
            // block.
            iterator.delete()
            assertEquals(
                listOf("سلام", "مادر", "جان.", "قرص", "فشار", "را", "بعد", "از", "صبحانه", "بخورید."),
                words,
            )
        } finally {
            api.clear()
            api.recycle()
        }
    }
}
