package app.aldebex.senior.reader

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.senior.core.Speaker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reader brain. Pure logic + [ReaderState] — every dependency (OCR engine,
 * speaker, preferences) is injected so this is unit-testable without a device.
 *
 * Chain: frame arrives ([onCaptured]) -> state=Preparing -> server read, if any ->
 *  otherwise [OcrEngine.prepare] -> state=Reading + [OcrEngine.recognize] ->
 *  Sentences.split -> state=Read.
 */
class ReaderViewModel(
    private val ocr: OcrEngine,
    private val speaker: Speaker,
    initialRate: Float = DEFAULT_RATE,
    /** What an unreadable gap is called when spoken: "ناخوانا". */
    private val gapWord: String = GAP_SPOKEN,
    /** Said once, after the text itself, when there was anything numeric in it. */
    private val numbersCaution: String? = null,
    /** The user's last chosen speed, read once. */
    loadRate: (suspend () -> Float)? = null,
    /**
     * The server read: one picture, one answer. When it answers with text, the
     * on-device engine is not used.
     */
    private val cloud: (suspend (Bitmap) -> String?)? = null,
) : ViewModel() {

    private val _state = MutableStateFlow<ReaderState>(ReaderState.Camera())
    val state: StateFlow<ReaderState> = _state.asStateFlow()

    /** The photographed page, kept for the magnifier. */
    private val _picture = MutableStateFlow<Bitmap?>(null)
    val picture: StateFlow<Bitmap?> = _picture.asStateFlow()

    var rate: Float = initialRate.coerceIn(MIN_RATE, MAX_RATE)
        private set

    /** True when the speaker still has no voice a moment after reading starts. */
    private val _voiceMissing = MutableStateFlow(false)
    val voiceMissing: StateFlow<Boolean> = _voiceMissing.asStateFlow()

    /** Set when the page carried a digit; cleared once [numbersCaution] has been spoken. */
    private var cautionDue = false

    private var job: Job? = null

    /**
     * Bumped on every reset. The speaker's completion callback is not cancellable,
     * so it carries the generation of the speak that enqueued it and does nothing
     * once that generation is stale.
     */
    private var speakToken = 0

    init {
        // Load the saved speed, then get the model ready while the user frames the page.
        viewModelScope.launch {
            // A failing or out-of-range saved speed leaves the current rate unchanged or clamps it
            // to 0.6–1.5.
            loadRate?.let { rate = runCatching { it().coerceIn(MIN_RATE, MAX_RATE) }.getOrDefault(rate) }
            // Failure is ignored here; onCaptured calls prepare again before recognising.
            runCatching { ocr.prepare() }
        }
    }

    /** False when on-device OCR is not available. */
    val canRead: Boolean
        get() = ocr.availability.value != OcrAvailability.NotAvailable

    /** Shutter pressed. Only a deliberate press ever moves Camera -> Capturing. */
    fun onCaptureStarted() {
        if (_state.value is ReaderState.Camera) _state.value = ReaderState.Capturing
    }

    /** Frame arrived. null = the capture itself failed. */
    fun onCaptured(bitmap: Bitmap?) {
        if (bitmap == null) {
            _state.value = ReaderState.Camera(captureFailed = true)
            return
        }
        // This must run before the new picture is stored, because closeSession clears _picture.
        closeSession()
        _picture.value = bitmap
        _state.value = ReaderState.Preparing

        job = viewModelScope.launch {
            val result = try {
                // Try the server first; fall back to on-device OCR when it gives no text.
                val overPhone = cloud
                    ?.let { read -> withTimeoutOrNull(CLOUD_READ_MS) { runCatching { read(bitmap) }.getOrNull() } }
                    ?.lines()
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }

                // Both a null answer and one with only blank lines fall back to on-device OCR.
                if (!overPhone.isNullOrEmpty()) {
                    OcrResult.Text(overPhone)
                } else {
                    ocr.prepare()
                    _state.value = ReaderState.Reading
                    ocr.recognize(bitmap)
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from closeSession ends the job quietly instead of
                // being reported as Failed.
                throw e
            } catch (e: Throwable) {
                OcrResult.Failed
            }
            val sentences = (result as? OcrResult.Text)?.let { Sentences.split(it) } ?: emptyList()

            // Text that splits into no sentences counts as NothingReadable, not Failed.
            _state.value = when {
                result is OcrResult.Text && sentences.isNotEmpty() -> ReaderState.Read(sentences)
                result is OcrResult.Text || result is OcrResult.NoText -> ReaderState.NothingReadable
                result is OcrResult.NotAvailable -> ReaderState.MagnifierOnly
                else -> ReaderState.Failed
            }
            // With no sentences there is nothing to speak, so the voice check is skipped too.
            if (sentences.isEmpty()) return@launch
            // This is evaluated per page. The flag is cleared once the caution has been spoken, so
            // it is said at most once per capture.
            cautionDue = sentences.any { s -> s.any { it.isDigit() } }
            readAll()
            delay(VOICE_CHECK_MS)
            _voiceMissing.value = !speaker.available.value
        }
    }

    /** Read from the top, sentence by sentence, at the set speed. */
    fun readAll() = speakFrom(0, stopAfterOne = false)

    /** One sentence, then stop. */
    fun readSentence(index: Int) = speakFrom(index, stopAfterOne = true)

    /** Slower, floored at MIN_RATE. */
    fun slower() {
        // This restarts from the top at the new speed. For example, 0.9 becomes 0.8, and 0.6 stays
        // 0.6.
        rate = (rate - RATE_STEP).coerceAtLeast(MIN_RATE)
        readAll()
    }

    /** Silence, and put the play button back rather than pretend to still be reading. */
    fun stopSpeaking() {
        speakToken++
        speaker.stop()
        (_state.value as? ReaderState.Read)?.let { _state.value = it.copy(speaking = null) }
    }

    /** Back to the camera. */
    fun again() {
        closeSession()
        _state.value = ReaderState.Camera()
    }

    /** Cancels the current read, silences the speaker and forgets the picture. */
    private fun closeSession() {
        job?.cancel()
        job = null
        speakToken++
        speaker.stop()
        cautionDue = false
        _voiceMissing.value = false
        _picture.value = null
    }

    private fun speakFrom(start: Int, stopAfterOne: Boolean) {
        // Bumping the token here invalidates any completion callback still pending from an earlier
        // chain, so two chains never interleave.
        val token = ++speakToken
        speakStep(token, stopAfterOne, start)
    }

    /** Speak one sentence; when it finishes, move to the next. */
    private fun speakStep(token: Int, stopAfterOne: Boolean, index: Int) {
        val read = _state.value as? ReaderState.Read ?: return
        // A stale chain stops here, even though the state may still be Read.
        if (token != speakToken) return
        if (index !in read.sentences.indices) {
            // A null index means nothing is being spoken, so the play button shows.
            _state.value = read.copy(speaking = null)
            // Said after the sentences, never merged into one.
            if (!stopAfterOne && cautionDue) numbersCaution?.let {
                cautionDue = false
                speaker.speak(it, rate)
            }
            return
        }
        _state.value = read.copy(speaking = index)
        speaker.speak(Sentences.spoken(read.sentences[index], gapWord), rate) {
            // The completion callback cannot be cancelled, so it re-checks the token. A
            // single-sentence read passes -1, which takes the out-of-range branch: the highlight
            // clears, and the caution is not spoken.
            if (token == speakToken) speakStep(token, stopAfterOne, if (stopAfterOne) -1 else index + 1)
        }
    }

    override fun onCleared() {
        // The engine is released only here, since a new capture reuses it.
        closeSession()
        ocr.release()
    }

    companion object {
        /** Relaxed reading pace. */
        const val DEFAULT_RATE = 0.9f
        const val RATE_STEP = 0.1f
        const val MIN_RATE = 0.6f
        const val MAX_RATE = 1.5f

        /** How long after reading starts the voice is checked. */
        const val VOICE_CHECK_MS = 2_000L

        /** How long the server gets before the device reads instead. */
        const val CLOUD_READ_MS = 6_000L

        /** Spoken in place of an unreadable gap. */
        const val GAP_SPOKEN = "ناخوانا"
    }
}
