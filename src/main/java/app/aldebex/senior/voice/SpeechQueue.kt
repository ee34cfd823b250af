package app.aldebex.senior.voice

import android.os.Build
import android.util.Log
import app.aldebex.senior.BuildConfig
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.Speaker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single outgoing voice: lines are queued by priority and spoken one at a time,
 * with a caption shown for each.
 *
 * A higher priority line cuts off a lower one; a cut-off line above OTHER is parked at
 * the front of the queue to be spoken again. [drop] retracts lines of one priority, and
 * [sayable] only refuses text with nothing in it to read.
 */
class SpeechQueue(
    private val speaker: Speaker,
    private val captions: CaptionBus,
) : SpeechFloor {

    /**
     * Each instance gets its own id so that a finish callback from the speaker can be matched to
     * the line actually playing.
     */
    private data class Line(
        val text: String,
        val priority: SpeechPriority,
        val onDone: (() -> Unit)?,
        val id: Long,
    )

    private val lock = Any()

    // Lines waiting their turn, highest priority first; guarded by [lock].
    private val waiting = ArrayDeque<Line>()

    // The priorities currently holding the floor; the highest one parks anything at or below it.
    private val holds = mutableListOf<SpeechPriority>()

    private val held: SpeechPriority? get() = holds.maxOrNull()

    private val _speaking = MutableStateFlow(false)

    override fun holdFloor(priority: SpeechPriority): FloorHold {
        var cut: Line? = null
        synchronized(lock) {
            holds += priority
            val current = current
            // A line at or below the new hold is cut off; one above OTHER is parked
            // in front of what was merely waiting.
            if (current != null && current.priority <= priority) {
                if (current.priority > SpeechPriority.OTHER) {
                    // The parked copy gets a fresh id, so a late finish callback from the cut-off
                    // playback no longer matches and cannot advance the queue. The copy keeps
                    // onDone, which runs when it is replayed.
                    waiting.addFirst(current.copy(id = ++ids))
                }
                this.current = null
                cut = current
                _speaking.value = false
            }
        }
        /**
         * Called after the lock is released, like every speaker call in this class.
         */
        if (cut != null) speaker.stop()

        var released = false
        return FloorHold {
            val next = synchronized(lock) {
                // Releasing is idempotent: a second call returns without touching holds.
                if (released) return@FloorHold
                released = true
                holds -= priority
                // Only starts something if nothing is speaking already.
                (if (current == null) nextAllowed() else null)?.also { current = it }
            }
            next?.let(::speakLine)
        }
    }

    /** The next line the outgoing audio may start: not parked behind a hold. */
    private fun nextAllowed(): Line? {
        val h = held
        // With no hold, this takes the head of the queue. Otherwise it takes the first line
        // strictly above the highest hold, skipping parked ones.
        val i = waiting.indexOfFirst { h == null || it.priority > h }
        return if (i >= 0) waiting.removeAt(i) else null
    }
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    /** Base rate that the live steps bend around. */
    @Volatile
    var baseRate: Float = 0.9f

    /** Live rate offset from the base: -2..+2 steps, "slower"/"faster" moving it. */
    @Volatile
    var rateSteps = 0
        private set

    private var current: Line? = null
    private var ids = 0L

    /** The rate actually used: base bent by the live steps, held to [MIN_RATE]..[MAX_RATE]. */
    val rate: Float
        get() = (baseRate + rateSteps * RATE_STEP)
            .coerceIn(MIN_RATE, MAX_RATE)

    /** @return false once already at the band edge. */
    fun slower(): Boolean = if (rateSteps > -MAX_STEPS) {
        rateSteps--; true
    } else false

    fun faster(): Boolean = if (rateSteps < MAX_STEPS) {
        rateSteps++; true
    } else false

    /** Forgets the live rate steps. */
    fun resetSession() { rateSteps = 0 }
    @Volatile
    var lastLine: String? = null
        private set

    /** Says what was last spoken again; false if nothing has been spoken yet. */
    fun repeat(): Boolean {
        val line = lastLine ?: return false
        say(line)
        return true
    }

    /**
     * @param onDone runs after the line plays, or immediately if it was never going to
     * be spoken.
     */
    fun say(text: String, priority: SpeechPriority = SpeechPriority.OTHER, onDone: (() -> Unit)? = null) {
        if (!sayable(text)) {
            onDone?.invoke()
            return
        }

        var interrupted: Line? = null
        var start: Line? = null
        synchronized(lock) {
            val l = Line(text, priority, onDone, ++ids)
            val cur = current
            val h = held
            when {
                // Not above the hold: wait behind everything of the same or higher priority.
                h != null && priority <= h -> {
                    // This keeps the queue sorted highest first and first-come within a priority:
                    // the new line goes before the first strictly lower line, or at the end.
                    val at = waiting.indexOfFirst { it.priority < priority }
                    waiting.add(if (at >= 0) at else waiting.size, l)
                }
                cur == null -> {
                    current = l
                    start = l
                }
                // An equal priority never interrupts; it queues behind the current line.
                priority <= cur.priority -> {
                    val at = waiting.indexOfFirst { it.priority < priority }
                    waiting.add(if (at >= 0) at else waiting.size, l)
                }
                else -> {
                    // Park the cut-off line in front of what was merely waiting.
                    if (cur.priority > SpeechPriority.OTHER) {
                        waiting.addFirst(cur.copy(id = ++ids))
                    }
                    interrupted = cur
                    current = l
                    start = l
                }
            }
        }

        interrupted?.let { speaker.stop() }
        start?.let(::speakLine)
    }

    private fun speakLine(line: Line) {
        // Set on start, so [repeat] replays this line even if it is later cut off.
        lastLine = line.text
        // Full text is logged only on a debug build running on an emulator;
        // otherwise just its length.
        runCatching {
            val detail = if (BuildConfig.DEBUG && Build.FINGERPRINT.let {
                    "generic" in it || "emulator" in it || "sdk_gphone" in it
                }) line.text else "len=${line.text.length}"
            Log.d("FanoosVoice", "say[${line.priority}] $detail")
        }
        captions.show(line.text)
        _speaking.value = true
        speaker.speak(line.text, rate) { onLineDone(line) }
    }

    private fun onLineDone(line: Line) {
        val next = synchronized(lock) {
            // A stale callback is ignored. This covers a line that was cut off, dropped or
            // stopped, and its onDone never runs.
            if (current?.id != line.id) return
            nextAllowed().also { current = it } ?: run {
                _speaking.value = false
                null
            }
        }
        // Runs outside the lock, before the next line starts.
        line.onDone?.invoke()
        next?.let(::speakLine)
    }

    /** Retracts everything not yet said: the current line and lines waiting their turn. */
    fun stop() {
        // onDone of the cleared lines never runs. Holds stay in place.
        synchronized(lock) {
            waiting.clear()
            current = null
            _speaking.value = false
        }
        speaker.stop()
    }

    /** Drops every line at exactly [priority], cutting it off if it is speaking. */
    fun drop(priority: SpeechPriority) {
        var wasCurrent = false
        val next = synchronized(lock) {
            waiting.removeAll { it.priority == priority }
            if (current?.priority == priority) {
                wasCurrent = true
                // The next line starts only if it is not parked behind a hold.
                val n = nextAllowed()
                current = n
                if (n == null) _speaking.value = false
                n
            } else {
                null
            }
        }
        if (wasCurrent) speaker.stop()
        next?.let(::speakLine)
    }

    companion object {
        /** False for text with nothing in it to read aloud. */
        fun sayable(text: String): Boolean = text.any { it.isLetterOrDigit() }

        const val RATE_STEP = 0.1f
        const val MIN_RATE = 0.7f
        const val MAX_RATE = 1.1f
        const val MAX_STEPS = 2
    }
}
