package app.aldebex.senior.voice

import app.aldebex.model.AddressForm
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Speaks about an incoming call. It announces once shortly after the phone
 * starts ringing, and once more [REPEAT_MS] later if it is still ringing.
 *
 * While the call is off hook it holds the speech floor. It releases the floor
 * when the call ends.
 *
 * Whether anything is said is decided by [enabled] and [ringerAudible], which
 * are read again on every ring.
 */
class CallAnnouncer(
    private val scope: CoroutineScope,
    private val speech: SpeechQueue,
    private val enabled: () -> Boolean,
    private val ringerAudible: () -> Boolean,
    private val nameOf: suspend (String) -> String?,
    private val form: suspend () -> AddressForm,
    private val onCall: () -> Unit = {},
) {
    private val lock = Any()

    private var state: PhoneCall = PhoneCall.IDLE

    /** Number of the caller, as last reported. */
    private var number: String? = null

    private var job: Job? = null

    /** Held while the call is off hook, released when it ends. */
    private var hold: FloorHold? = null

    /** A number may come with any state change; a blank one is ignored. */
    fun onState(newState: PhoneCall, incomingNumber: String?) {
        synchronized(lock) {
            incomingNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { number = it }
            // A repeated state returns from onState here, so a second RINGING neither notifies
            // again nor starts a second announcement. The number above is still kept.
            if (newState == state) return
            state = newState
        }

        // The branches run outside the lock, so callbacks and speech calls are never made while
        // holding it.
        when (newState) {
            PhoneCall.RINGING -> {
                // Notify on every ring, whether or not the caller is named.
                onCall()
                if (enabled() && ringerAudible()) {
                    val started = scope.launch {
                        // Give the number a moment to arrive before the first announcement.
                        delay(NUMBER_WAIT_MS)
                        // Checked after each delay, so an answered or ended call stays silent even
                        // if this job was not cancelled. Speech starts 700 ms after ringing; the
                        // repeat comes at least 10 700 ms after.
                        if (!ringing()) return@launch
                        speech.say(line(true), SpeechPriority.CALL)
                        delay(REPEAT_MS)
                        if (!ringing()) return@launch
                        speech.say(line(false), SpeechPriority.CALL)
                    }
                    synchronized(lock) {
                        job = started
                    }
                }
            }
            PhoneCall.OFFHOOK -> {
                // Answered: stop the announcement.
                silence()
                onCall()
                // Keep the speech floor for the whole call.
                synchronized(lock) {
                    // One hold per call; a second OFFHOOK report must not take another.
                    if (hold == null) hold = speech.holdFloor(SpeechPriority.CALL)
                }
            }
            PhoneCall.IDLE -> {
                silence()
                val h: FloorHold?
                synchronized(lock) {
                    // Cleared so the next call cannot be announced with this caller's number.
                    number = null
                    h = hold
                    hold = null
                }
                // Released outside the lock, like the callbacks above.
                h?.release()
            }
        }
    }

    /** Still ringing? Asked again before speaking: the phone might have been answered. */
    private fun ringing(): Boolean = synchronized(lock) { state == PhoneCall.RINGING }

    private fun silence() {
        synchronized(lock) {
            job?.cancel()
            job = null
        }
        // Also drops CALL lines already handed to the queue, not just those still waiting in the
        // job.
        speech.drop(SpeechPriority.CALL)
    }

    /** What to say, looked up now rather than when the call started. */
    private suspend fun line(howToAnswer: Boolean): String {
        // Read when speaking, so a number that arrived during NUMBER_WAIT_MS is used.
        val asked = synchronized(lock) { number }
        // A failed lookup counts as no name; the call is still spoken of as having a number.
        val named = asked?.let {
            runCatching { nameOf(it) }.onFailure { e -> if (e is CancellationException) throw e }.getOrNull()
        }
        return ScreenGuide.incomingCall(
            named,
            asked != null,
            form(),
            howToAnswer,
        )
    }

    companion object {
        /** Delay before the first announcement. */
        const val NUMBER_WAIT_MS = 700L

        /** Delay before the one repeat. */
        const val REPEAT_MS = 10_000L
    }
}
