// Stand-in: Tesseract4Android's native library cannot load on the JVM. This file and its two
// neighbours replace the members the reader calls and hand each call on to Debian's libtesseract
// (package libtesseract5, pulled in by tesseract-ocr) through JNA and Tesseract's C API.
package com.googlecode.tesseract.android

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** The functions of Tesseract's C API (capi.h) that the stand-in uses. */
internal interface LibTesseract : Library {

    /** ETEXT_DESC's cancel callback: returns true to stop the recognition. */
    interface CancelFunc : Callback {
        fun invoke(cancelThis: Pointer?, words: Int): Boolean
    }

    fun TessVersion(): String
    fun TessDeleteText(text: Pointer)

    fun TessBaseAPICreate(): Pointer
    fun TessBaseAPIDelete(handle: Pointer)
    fun TessBaseAPIEnd(handle: Pointer)
    fun TessBaseAPIInit2(handle: Pointer, datapath: String, language: String, oem: Int): Int
    fun TessBaseAPISetVariable(handle: Pointer, name: String, value: String): Int
    fun TessBaseAPISetPageSegMode(handle: Pointer, mode: Int)
    fun TessBaseAPIGetPageSegMode(handle: Pointer): Int
    fun TessBaseAPISetImage(handle: Pointer, pixels: ByteArray, width: Int, height: Int, bytesPerPixel: Int, bytesPerLine: Int)
    fun TessBaseAPIRecognize(handle: Pointer, monitor: Pointer?): Int
    fun TessBaseAPIGetHOCRText(handle: Pointer, page: Int): Pointer?
    fun TessBaseAPIGetIterator(handle: Pointer): Pointer?
    fun TessBaseAPIClear(handle: Pointer)

    fun TessMonitorCreate(): Pointer
    fun TessMonitorDelete(monitor: Pointer)
    fun TessMonitorSetCancelFunc(monitor: Pointer, cancel: CancelFunc)

    fun TessResultIteratorDelete(iterator: Pointer)
    fun TessResultIteratorGetPageIterator(iterator: Pointer): Pointer
    fun TessResultIteratorNext(iterator: Pointer, level: Int): Int
    fun TessResultIteratorGetUTF8Text(iterator: Pointer, level: Int): Pointer?
    fun TessResultIteratorConfidence(iterator: Pointer, level: Int): Float
    fun TessPageIteratorBegin(iterator: Pointer)
    fun TessPageIteratorIsAtBeginningOf(iterator: Pointer, level: Int): Int
    fun TessPageIteratorBoundingBox(
        iterator: Pointer,
        level: Int,
        left: IntByReference,
        top: IntByReference,
        right: IntByReference,
        bottom: IntByReference,
    ): Int

    /** The C library, for setenv. */
    interface LibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }

    companion object {
        /**
         * Loaded on first use. A missing library fails with UnsatisfiedLinkError, the LinkageError
         * the reader takes for "this device cannot run Tesseract".
         *
         * Debian builds Tesseract with OpenMP, whose worker threads spin for the CPU and slow a
         * busy machine down a hundredfold; the Android library runs on one thread. OpenMP reads
         * its thread limit when it loads, together with Tesseract, so it is set first.
         */
        val native: LibTesseract by lazy {
            Native.load("c", LibC::class.java).setenv("OMP_THREAD_LIMIT", "1", 0)
            Native.load("tesseract", LibTesseract::class.java)
        }

        /** Copies a string Tesseract allocated and hands it back to Tesseract to free. */
        fun takeText(text: Pointer?): String? = text?.let {
            try {
                it.getString(0, "UTF-8")
            } finally {
                native.TessDeleteText(it)
            }
        }
    }
}
