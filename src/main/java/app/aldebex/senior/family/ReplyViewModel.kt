package app.aldebex.senior.family

import android.Manifest
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.hasPermission
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State for the reply screen: records a voice reply, plays it back, and
 * sends it (or a seen mark) for [messageId]. Durations come off the
 * monotonic clock; a hold is capped at [MAX_SECONDS].
 */
class ReplyViewModel(
    private val c: AppContainer,
    private val messageId: String,
    val recorder: ReplyRecorder = AndroidReplyRecorder(c.app),
    /** One lane for recorder, player and file work, so they never race
     *  each other from different threads. */
    private val audio: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    /** Monotonic clock for the hold budget, so a wall-clock change
     *  mid-hold can't skew the cap. */
    val elapsed: () -> Long = { SystemClock.elapsedRealtime() }
) : ViewModel() {

    companion object {
        /** Longest reply recording, in seconds. */
        const val MAX_SECONDS = 60
        private const val TICK_MS = 250L
    }

    private var player: MediaPlayer? = null
    private var ticker: Job? = null
    // Set while a send is under way, so a second tap on send sends nothing.
    private var sending = false

    private val _ui = kotlinx.coroutines.flow.MutableStateFlow(ReplyUi())
    val ui: StateFlow<ReplyUi> = _ui

    /** Whether RECORD_AUDIO is granted. */
    fun hasMicrophone(): Boolean =
        c.app.hasPermission(Manifest.permission.RECORD_AUDIO)

    /** Marks the message seen with the canned reply line. Keeps any unsent
     *  take untouched. */
    fun seen(): Job = viewModelScope.launch {
        val m = c.messages.message(messageId) ?: return@launch
        c.messages.replySeen(m, c.app.getString(R.string.reply_seen_text))
        // Clears any shown failure, but the take path and length stay.
        _ui.update { it.copy(sent = ReplyUi.Sent.SEEN, error = null) }
    }

    fun startRecording() {
        val state = _ui.value
        // Ignores a repeat start while a start or stop is pending, or while already recording.
        if (state.busy || state.recordingSeconds != null) return
        stopPlayback()
        // Lock the surface for the async start: a second start landing
        // meanwhile would orphan a live recorder.
        _ui.value = ReplyUi(busy = true)
        viewModelScope.launch {
            val started = withContext(audio) {
                // The old take's file is deleted on the audio lane, so that it happens before the
                // new capture starts.
                state.takePath?.let { runCatching { File(it).delete() } }
                recorder.start()
            }
            if (!started) {
                _ui.value = ReplyUi(error = R.string.reply_record_failed)
                return@launch
            }
            _ui.value = ReplyUi(recordingSeconds = 0)
            ticker?.cancel()
            ticker = launch {
                val startedAt = elapsed()
                while (true) {
                    delay(TICK_MS)
                    // Whole seconds since start, rounded down: 1,250 ms gives 1, and 60,000 ms
                    // reaches the cap.
                    val s = ((elapsed() - startedAt) / 1000).toInt()
                    // Runs inside the ticker, so stopRecording cancels this very job; return at
                    // once. The stop itself goes on viewModelScope and is not cut off.
                    if (s >= MAX_SECONDS) { stopRecording(); return@launch }
                    // Skip no-op emits: only re-render the screen when the
                    // next visible number changes (≈1×/s), not four times.
                    _ui.update {
                        // Only counts while a hold is live and not stopping, so a late tick can't
                        // bring a count back after stop or discard.
                        if (it.recordingSeconds != null && !it.busy && it.recordingSeconds != s)
                            it.copy(recordingSeconds = s) else it
                    }
                }
            }
        }
    }

    fun stopRecording() {
        val state = _ui.value
        // Stops only a live hold, and only once; a second tap while the stop is pending does
        // nothing.
        if (state.recordingSeconds == null || state.busy) return
        ticker?.cancel()
        _ui.value = state.copy(busy = true)
        viewModelScope.launch {
            val take = withContext(audio) { recorder.stop() }
            _ui.value = if (take != null) {
                ReplyUi(takePath = take.first.absolutePath, takeMs = take.second)
            } else {
                // A null take from the recorder is shown as too short.
                ReplyUi(error = R.string.reply_too_short)
            }
        }
    }

    fun togglePlayback() {
        val state = _ui.value
        val path = state.takePath ?: return
        if (state.busy) return
        if (state.playing) { stopPlayback(); return }
        viewModelScope.launch {
            val p = withContext(audio) {
                val mp = MediaPlayer()
                runCatching {
                    mp.apply { setDataSource(path); prepare() }
                }.onFailure { mp.release() }.getOrNull()
            } ?: return@launch
            // Take discarded or replaced mid-prepare → drop the player.
            // A player already started by an earlier tap wins; this one is dropped.
            if (_ui.value.takePath != path || player != null) { release(p); return@launch }
            // When playback ends by itself, it releases the player and clears playing.
            p.setOnCompletionListener { stopPlayback() }
            player = p
            p.start()
            _ui.update { it.copy(playing = true) }
        }
    }

    private fun stopPlayback() {
        // Teardown is queued, but the field is cleared now, so a later toggle never reuses a
        // stopping player.
        player?.let { release(it) }
        player = null
        _ui.update { it.copy(playing = false) }
    }

    /** stop + release can stall; they run on the audio lane in appScope so
     *  the teardown can outlive the screen. */
    private fun release(p: MediaPlayer) {
        c.appScope.launch(audio) {
            runCatching { p.stop() }
            runCatching { p.release() }
        }
    }

    /** Throw the take away (a running playback stops too). The file goes on
     *  the same lane so a rapid discard-then-rerecord can't delete the
     *  brand-new take. */
    fun discardTake() {
        stopPlayback()
        dropTake(_ui.value.takePath)
        // A fresh state also clears any sent mark or failure.
        _ui.value = ReplyUi()
    }

    /** Send the take as a voice reply. If the message is gone, the take's
     *  file is dropped instead. */
    fun sendVoice(): Job = viewModelScope.launch {
        // The path and length are read before stopPlayback, which only changes playing.
        if (sending) return@launch
        val path = _ui.value.takePath ?: return@launch
        val ms = _ui.value.takeMs
        stopPlayback()
        sending = true
        val m = c.messages.message(messageId)
        // Message is gone, so the take can't be sent; its file goes instead.
        if (m == null) { dropTake(path); sending = false; return@launch }
        c.messages.replyVoice(m, path, ms)
        sending = false
        _ui.value = ReplyUi(sent = ReplyUi.Sent.VOICE)
    }

    /** File off the main-thread lane (a stall can outlive the screen). */
    private fun dropTake(path: String?) {
        path?.let { c.appScope.launch(audio) { runCatching { File(it).delete() } } }
    }

    override fun onCleared() {
        ticker?.cancel()
        stopPlayback()
        // Killed mid-hold, or backed out with a take that never went: the
        // capture is torn down and the unsent take's file goes. This runs
        // on the audio lane in appScope so it outlives the cleared screen.
        val unsent = _ui.value.takePath
        c.appScope.launch(audio) {
            recorder.discard()
            unsent?.let { runCatching { File(it).delete() } }
        }
    }
}
