// Stand-in: Tesseract4Android's TessBaseAPI cannot load on the JVM. This replacement keeps the
// members the reader calls and hands each one on to Debian's libtesseract (tesseract-ocr) through
// its C API (see LibTesseract).
package com.googlecode.tesseract.android

import com.sun.jna.Pointer
import java.io.File

/** One Tesseract engine. Not thread-safe: one call at a time, as with the Android library. */
class TessBaseAPI {

    private val lib = LibTesseract.native
    private val handle: Pointer = lib.TessBaseAPICreate()

    /** Set by [stop]; the monitor's cancel callback reads it while a recognition runs. */
    @Volatile
    private var cancelled = false

    /** Kept in a field so the callback is not collected while native code holds it. */
    private val cancelFunc = object : LibTesseract.CancelFunc {
        override fun invoke(cancelThis: Pointer?, words: Int): Boolean = cancelled
    }

    private val monitor: Pointer = lib.TessMonitorCreate().also { lib.TessMonitorSetCancelFunc(it, cancelFunc) }

    /** Page segmentation modes. */
    object PageSegMode {
        const val PSM_AUTO = 3
        const val PSM_SINGLE_BLOCK = 6
        const val PSM_SINGLE_WORD = 8
    }

    /** Levels of the page hierarchy the iterators walk. */
    object PageIteratorLevel {
        const val RIL_BLOCK = 0
        const val RIL_PARA = 1
        const val RIL_TEXTLINE = 2
        const val RIL_WORD = 3
    }

    /** The version of the Tesseract library. */
    val version: String get() = lib.TessVersion()

    var pageSegMode: Int
        get() = lib.TessBaseAPIGetPageSegMode(handle)
        set(mode) = lib.TessBaseAPISetPageSegMode(handle, mode)

    /**
     * Loads [language] (e.g. `fas+eng`) from the `tessdata` folder inside [dataPath], as the
     * Android library does; Tesseract 5 itself is given that folder. Returns false when Tesseract
     * refuses, for instance for a missing language file.
     */
    fun init(dataPath: String, language: String, ocrEngineMode: Int): Boolean =
        lib.TessBaseAPIInit2(handle, File(dataPath, "tessdata").path, language, ocrEngineMode) == 0

    fun setVariable(name: String, value: String): Boolean =
        lib.TessBaseAPISetVariable(handle, name, value) != 0

    /** Gives Tesseract a copy of the image: [bytesPerPixel] per pixel, rows [bytesPerLine] apart. */
    fun setImage(pixels: ByteArray, width: Int, height: Int, bytesPerPixel: Int, bytesPerLine: Int) =
        lib.TessBaseAPISetImage(handle, pixels, width, height, bytesPerPixel, bytesPerLine)

    /**
     * Recognises the image, unless a [stop] cuts it short, and returns the page as hOCR. A
     * [stop] made before this call starts is forgotten, as in the Android library.
     */
    fun getHOCRText(page: Int): String? {
        cancelled = false
        lib.TessBaseAPIRecognize(handle, monitor)
        return LibTesseract.takeText(lib.TessBaseAPIGetHOCRText(handle, page))
    }

    /** Walks the last recognition's result; null when there is none. */
    fun getResultIterator(): ResultIterator? = lib.TessBaseAPIGetIterator(handle)?.let(::ResultIterator)

    /** Asks a running recognition to stop; callable from any thread. */
    fun stop() {
        cancelled = true
    }

    /** Frees the image and the recognition result. */
    fun clear() = lib.TessBaseAPIClear(handle)

    /** Frees the engine; this object is unusable afterwards. */
    fun recycle() {
        lib.TessBaseAPIEnd(handle)
        lib.TessMonitorDelete(monitor)
        lib.TessBaseAPIDelete(handle)
    }

    companion object {
        /** The LSTM recogniser alone. */
        const val OEM_LSTM_ONLY = 1
    }
}
