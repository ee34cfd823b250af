package app.aldebex.senior.reader

import android.graphics.Bitmap
import com.googlecode.tesseract.android.ResultIterator
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads a page with the on-device Tesseract engine.
 *
 * The sideways search stops as soon as a reading is readable, and the number
 * close-up reads only the words NumberCheck asks for.
 */
class TesseractOcrEngine(
    private val models: OcrModelStore,
    private val tuning: Tuning = Tuning(),
) : OcrEngine {

    /** The knobs of a recognition; the defaults are the deployed values. */
    data class Tuning(
        val languages: String = "fas",
        /**
         * Read this language as its own pass and splice only the Latin words
         * in. Null disables the second pass.
         */
        val latinLanguage: String? = "eng",
        /** The size the engine works at. */
        val maxSide: Int = 1800,
        /** Stretch the frame's contrast before reading. */
        val stretchContrast: Boolean = false,
        val pageSegMode: Int = TessBaseAPI.PageSegMode.PSM_AUTO,
        /**
         * Read again with a second segmentation when the chosen one finds no
         * words. Null disables it.
         */
        val fallbackPageSegMode: Int? = TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK,
        val thresholding: Int = THRESHOLD_OTSU,
        /**
         * A second recognition with another thresholding, merged with the
         * first by TwoReadings. Null disables it.
         */
        val secondThresholding: Int? = THRESHOLD_SAUVOLA,
        val trySideways: Boolean = true,
        /**
         * Segmentation used to re-read numbers as close-ups. Null disables
         * the close-up check.
         */
        val numberCheckPageSegMode: Int? = TessBaseAPI.PageSegMode.PSM_SINGLE_WORD,
        /** Keeps Tesseract's noise rows in the second thresholding pass. */
        val keepNoiseRows: Boolean = true,
    )

    /**
     * Stays Preparing until the first load succeeds or fails.
     */
    private val _availability = MutableStateFlow<OcrAvailability>(OcrAvailability.Preparing)
    override val availability: StateFlow<OcrAvailability> = _availability.asStateFlow()

    /** One thread: the native API allows one call at a time. */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "aldebex-ocr").apply { isDaemon = true }
    }
    private val dispatcher = executor.asCoroutineDispatcher()

    private val mutex = Mutex()

    /** Only touched on [executor]. */
    private var main: TessBaseAPI? = null

    /** Only touched on [executor]. */
    private var latin: TessBaseAPI? = null

    /**
     * Written on the OCR thread and read from others.
     */
    @Volatile
    var engineVersion: String? = null
        private set

    /**
     * `true` once the device refused Tesseract's native library with a
     * LinkageError. That does not change during the process's lifetime, so
     * loading is not tried again.
     */
    @Volatile
    private var unsupported = false

    override suspend fun prepare() {
        withContext(dispatcher) { load() }
    }

    override suspend fun recognize(image: Bitmap): OcrResult = mutex.withLock {
        coroutineScope {
            // The native call cannot be cancelled as a coroutine. On
            // cancellation the task is marked cancelled and stop() is called
            // on the running API until the task has ended.
            val call = AtomicReference<TessBaseAPI?>(null)
            val cancelled = AtomicBoolean(false)
            val task = async(dispatcher) { recognizeBlocking(image, call, cancelled) }
            try {
                task.await()
            } catch (error: CancellationException) {
                // The flag is set before stop() so that every check in the task sees it and no
                // further pass is started.
                cancelled.set(true)
                withContext(NonCancellable) {
                    // The mutex stays held until the native task has really ended, so no other
                    // recognition can reach the shared API while this one still runs. stop() is
                    // called again every STOP_AGAIN_MS until the task finishes.
                    while (!task.isCompleted) {
                        try {
                            call.get()?.stop()
                        } catch (_: Throwable) {
                            // Anything thrown here must not replace the
                            // cancellation rethrown below.
                        }
                        // Give the task up to STOP_AGAIN_MS before stopping again.
                        repeat(STOP_AGAIN_MS / 20) {
                            // With 300 ms this is at most 15 waits of 20 ms, and it ends early
                            // once the task completes.
                            if (!task.isCompleted) delay(20)
                        }
                    }
                }
                // The cancellation is rethrown only after the task has finished and cleared the
                // running API.
                throw error
            }
        }
    }

    internal suspend fun rawLines(image: Bitmap, keepNoiseRows: Boolean = false): List<OcrLine> =
        mutex.withLock {
            withContext(dispatcher) {
                // The reference and flag are fresh and shared with no caller, so nothing can stop
                // this read once it starts.
                val api = load() ?: return@withContext emptyList()
                readLines(
                    api,
                    OcrImage.prepare(image, tuning.maxSide, tuning.stretchContrast),
                    tuning.pageSegMode,
                    tuning.thresholding,
                    keepNoiseRows,
                    AtomicReference(),
                    AtomicBoolean(false),
                )
            }
        }

    /**
     * This is queued behind any running task on the same thread. A later call loads the engines
     * again.
     */
    override fun release() {
        executor.execute {
            runCatching { main?.recycle() }
            runCatching { latin?.recycle() }
            main = null
            latin = null
        }
    }

    /**
     * Only a LinkageError is remembered. Other failures leave main null, so the next call tries
     * again.
     */
    private fun load(): TessBaseAPI? =
        main ?: if (unsupported) {
            null
        } else try {
            open(tuning.languages).also {
                // A failing version lookup does not fail the load.
                engineVersion = runCatching { it.version }.getOrNull()
                main = it
                _availability.value = OcrAvailability.Ready
            }
        } catch (error: Throwable) {
            // A failed load must not take the reader down with it.
            if (error is LinkageError) {
                // The native library cannot run on this device; remember it.
                unsupported = true
            }
            // This is set on every failed load, including a reload after a crash had dropped a
            // working engine.
            _availability.value = OcrAvailability.NotAvailable
            null
        }

    /**
     * A failed Latin load is not remembered and is tried again on each page that needs it. Its
     * failure does not change availability.
     */
    private fun loadLatin(): TessBaseAPI? =
        latin ?: tuning.latinLanguage?.let { language ->
            runCatching { open(language) }.getOrNull()?.also { latin = it }
        }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun open(languages: String): TessBaseAPI {
        val data = models.ensureInstalled()
        val api = TessBaseAPI()
        // An engine that refused init is recycled before the error, so no native handle is left
        // behind.
        if (!api.init(data.absolutePath, languages, TessBaseAPI.OEM_LSTM_ONLY)) {
            runCatching { api.recycle() }
            throw IOException("Tesseract refused its language data")
        }
        return api
    }

    /** Runs on [executor]: the native API allows one call at a time. */
    private fun recognizeBlocking(
        source: Bitmap,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): OcrResult {
        if (load() == null) return OcrResult.NotAvailable
        return try {
            val image = OcrImage.prepare(source, tuning.maxSide, tuning.stretchContrast)
            var best = readPage(image, running, cancelled)
            // Turning is tried only for unreadable pages with at least 3 raw words. Clockwise is
            // tried first, and a later turn replaces the best only with a strictly higher score.
            if (tuning.trySideways && !best.readable && best.rawWords >= SIDEWAYS_MIN_RAW_WORDS) {
                for (clockwise in listOf(true, false)) {
                    if (cancelled.get()) break
                    val candidate = readPage(image.rotated90(clockwise), running, cancelled)
                    if (candidate.score > best.score) best = candidate
                    if (best.readable) break // good enough — stop rotating
                }
            }
            // A cancelled read returns NoText even when earlier passes found text.
            if (cancelled.get()) OcrResult.NoText else best.toResult()
        } catch (_: Throwable) {
            // Drop both engines; the next recognition loads them again.
            runCatching { main?.recycle() }
            runCatching { latin?.recycle() }
            main = null
            latin = null
            OcrResult.Failed
        } finally {
            running.set(null)
        }
    }

    private fun readPage(
        image: GrayImage,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): OcrPage {
        val api = main ?: return OcrPage(emptyList(), rawWords = 0, score = 0f)
        var lines = readWithFallback(api, image, tuning.thresholding, false, running, cancelled)
        // A second thresholding equal to the first is skipped, since it would repeat the same
        // read.
        tuning.secondThresholding?.takeIf { it != tuning.thresholding }?.let { method ->
            if (!cancelled.get()) {
                val second = readWithFallback(api, image, method, tuning.keepNoiseRows, running, cancelled)
                // The bar TwoReadings merges at is higher when noise rows are kept.
                val floor = if (tuning.keepNoiseRows) 75f else 62f
                lines = TwoReadings.merge(lines, second, floor)
            }
        }
        // Numbers are checked after the two readings are merged and before Latin words are spliced
        // in, so Latin words are never re-read as close-ups.
        lines = checkNumbers(api, image, lines, running, cancelled)
        // Latin words are read by their own model and spliced into the page.
        if (!cancelled.get() && LatinMerge.needed(lines)) {
            loadLatin()?.let { latinApi ->
                val latinLines = readLines(
                    latinApi, image, tuning.pageSegMode, tuning.thresholding, false, running, cancelled,
                )
                lines = LatinMerge.merge(lines, latinLines)
            }
        }
        return OcrPostProcessor.process(lines)
    }

    /**
     * Re-reads the words NumberCheck wants as close-ups and lets NumberCheck
     * decide between the two readings. Lines read with a confidence below 62
     * are left as they are.
     */
    private fun checkNumbers(
        api: TessBaseAPI,
        image: GrayImage,
        lines: List<OcrLine>,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): List<OcrLine> {
        val pageSegMode = tuning.numberCheckPageSegMode ?: return lines
        return lines.map { line ->
            if (line.confidence < 62f ||
                line.words.none { NumberCheck.wants(it) }
            ) {
                line
            } else {
                // Words that NumberCheck does not want, and all words after cancellation, are kept
                // as first read.
                line.copy(words = line.words.map { word ->
                    if (!NumberCheck.wants(word) || cancelled.get()) {
                        word
                    } else {
                        val alternative = readCloseUp(api, image, word, pageSegMode, running, cancelled)
                        val decided = NumberCheck.decide(word, alternative)
                        numberLog?.invoke(
                            "page=${word.text}(${word.confidence.toInt()}) rival=${
                                word.rival?.let { "${it.text}(${it.confidence.toInt()})" }
                            } closeUp=${alternative?.let { "${it.text}(${it.confidence.toInt()})" }} -> ${
                                decided.text}(${decided.confidence.toInt()})${
                                if (decided.rival != null) " DISPUTED" else ""}")
                        decided
                    }
                })
            }
        }
    }

    /** Called with every number decision — for the on-device field log. */
    @Volatile
    internal var numberLog: ((String) -> Unit)? = null

    private fun readCloseUp(
        api: TessBaseAPI,
        image: GrayImage,
        word: OcrWord,
        pageSegMode: Int,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): OcrWord? {
        // Example: height 30 gives pad 10; height 5 gives 1, raised to 2.
        val height = word.bottom - word.top
        if (height <= 0 || word.right <= word.left) return null
        val pad = (height / 3).coerceAtLeast(2)
        var crop = image.crop(word.left - pad, word.top - pad, word.right + pad, word.bottom + pad)
        // Small crops are read at double size.
        if (crop.height < CLOSE_UP_MIN_HEIGHT) crop = crop.doubled()
        val lines = readLines(api, crop, pageSegMode, tuning.thresholding, false, running, cancelled)
        val readWords = lines.flatMap { it.words }
        if (readWords.isEmpty()) return null
        // Pieces are joined without spaces. The lowest piece confidence stands for the whole, so
        // one weak piece marks the close-up weak.
        return OcrWord(
            text = readWords.joinToString("") { it.text },
            confidence = readWords.minOf { it.confidence },
        )
    }

    /** Reads again with the fallback segmentation when the first reading finds no lines. */
    private fun readWithFallback(
        api: TessBaseAPI,
        image: GrayImage,
        thresholding: Int,
        keepNoiseRows: Boolean,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): List<OcrLine> {
        val first = readLines(api, image, tuning.pageSegMode, thresholding, keepNoiseRows, running, cancelled)
        val fallback = tuning.fallbackPageSegMode
        // The fallback runs only on an empty result, with a different segmentation, and when not
        // cancelled.
        return if (first.isEmpty() && fallback != null &&
            fallback != tuning.pageSegMode && !cancelled.get()
        ) {
            readLines(api, image, fallback, thresholding, keepNoiseRows, running, cancelled)
        } else {
            first
        }
    }

    /** Walks the result iterator into blank-free lines with their words. */
    private fun readLines(
        api: TessBaseAPI,
        image: GrayImage,
        pageSegMode: Int,
        thresholding: Int,
        keepNoiseRows: Boolean,
        running: AtomicReference<TessBaseAPI?>,
        cancelled: AtomicBoolean,
    ): List<OcrLine> {
        if (cancelled.get()) return emptyList()
        // The API is published before any native call so that a cancelling caller can stop() it
        // mid-recognition.
        running.set(api)
        return try {
            // The engine is shared between passes with different settings, so every setting is
            // written on each call rather than relied on from a previous pass.
            api.setVariable("thresholding_method", thresholding.toString())
            api.setVariable("textord_noise_rejrows", if (keepNoiseRows) "0" else "1")
            api.pageSegMode = pageSegMode
            // One byte per pixel, and rows are packed with a stride equal to the width.
            api.setImage(image.pixels, image.width, image.height, 1, image.width)
            // Runs the recognition; the iterator below only walks its result.
            api.getHOCRText(0)
            // A stop() during recognition leaves a partial result, which is dropped here.
            if (cancelled.get()) return emptyList()
            val iterator = api.getResultIterator() ?: return emptyList()
            val lines = ArrayList<OcrLine>()
            var word = mutableListOf<OcrWord>()
            var lineBox = IntArray(4)
            // Starts at -1 so the first block or paragraph start counts it to 0.
            var blockNum = -1
            var paragraphNum = -1
            var lineBlock = 0
            var lineParagraph = 0

            fun closeWord() {
                // Ends the current line: adds it if it has words and starts a new one.
                if (word.isEmpty()) return
                lines.add(
                    OcrLine(
                        words = word,
                        left = lineBox[0],
                        top = lineBox[1],
                        right = lineBox[2],
                        bottom = lineBox[3],
                        block = lineBlock,
                        paragraph = lineParagraph,
                    ),
                )
                // A new list replaces the old one instead of clearing it, because the added
                // OcrLine keeps the old list.
                word = mutableListOf()
            }

            try {
                iterator.begin()
                do {
                    // Block and paragraph numbers count up even where a line
                    // or word has no readable text.
                    if (iterator.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_BLOCK)) blockNum++
                    if (iterator.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_PARA)) paragraphNum++
                    if (iterator.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)) {
                        // The previous line is closed before its box and ids are replaced by those
                        // of the new line.
                        closeWord()
                        lineBlock = blockNum
                        lineParagraph = paragraphNum
                        lineBox = iterator.bbox(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                    }
                    val text = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                    // Blank words are skipped, so a line with only blank words is never added.
                    if (!text.isNullOrBlank()) {
                        val box = iterator.bbox(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                        word.add(
                            OcrWord(
                                text = text,
                                confidence = iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD),
                                left = box[0],
                                top = box[1],
                                right = box[2],
                                bottom = box[3],
                            ),
                        )
                    }
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
            } finally {
                iterator.delete()
            }
            // The loop only closes a line when the next one begins, so the final line is closed
            // here.
            closeWord() // last line
            lines
        } finally {
            // Clearing releases the image and result. A failure here must not hide the lines or
            // the error already on their way out.
            runCatching { api.clear() }
            running.set(null)
        }
    }

    /**
     * A missing or short box becomes all zeros instead of failing the line.
     */
    private fun ResultIterator.bbox(level: Int): IntArray =
        runCatching { getBoundingBox(level) }.getOrNull()?.takeIf { it.size >= 4 } ?: IntArray(4)

    companion object {
        // ThresholdMethod values, as tesseract's enum spells them.
        const val THRESHOLD_OTSU = 0
        const val THRESHOLD_SAUVOLA = 2

        /** A page with this many raw words but no readable reading may be turned. */
        const val SIDEWAYS_MIN_RAW_WORDS = 3

        /** Close-up crops lower than this are read at double size. */
        const val CLOSE_UP_MIN_HEIGHT = 48

        /** How long a cancelled recognition is given before stop() is called again. */
        const val STOP_AGAIN_MS = 300
    }
}
