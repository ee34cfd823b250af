// Stand-in: Tesseract4Android's ResultIterator cannot load on the JVM. This replacement keeps the
// members the reader calls and hands each one on to Debian's libtesseract (tesseract-ocr) through
// its C API (see LibTesseract).
package com.googlecode.tesseract.android

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** Walks a recognition result; levels are [TessBaseAPI.PageIteratorLevel] values. */
class ResultIterator internal constructor(private val iterator: Pointer) {

    private val lib = LibTesseract.native

    /** The same native iterator seen as its page-iterator base; owned by [iterator]. */
    private val page: Pointer = lib.TessResultIteratorGetPageIterator(iterator)

    /** Moves back to the first element of the page. */
    fun begin() = lib.TessPageIteratorBegin(page)

    /** Moves to the next element at [level]; false at the end of the page. */
    fun next(level: Int): Boolean = lib.TessResultIteratorNext(iterator, level) != 0

    fun isAtBeginningOf(level: Int): Boolean = lib.TessPageIteratorIsAtBeginningOf(page, level) != 0

    /** The box of the current element at [level]: left, top, right, bottom. */
    fun getBoundingBox(level: Int): IntArray {
        val left = IntByReference()
        val top = IntByReference()
        val right = IntByReference()
        val bottom = IntByReference()
        lib.TessPageIteratorBoundingBox(page, level, left, top, right, bottom)
        return intArrayOf(left.value, top.value, right.value, bottom.value)
    }

    fun getUTF8Text(level: Int): String? = LibTesseract.takeText(lib.TessResultIteratorGetUTF8Text(iterator, level))

    /** Confidence of the current element at [level], 0 to 100. */
    fun confidence(level: Int): Float = lib.TessResultIteratorConfidence(iterator, level)

    /** Frees the iterator. */
    fun delete() = lib.TessResultIteratorDelete(iterator)
}
