package app.aldebex.senior.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat

/**
 * Talks to android.speech.SpeechRecognizer. The platform recognizer may never call back,
 * and its calls may throw, so: one instance at a time, one wall-clock watchdog per attempt,
 * and one live-Session guard so each attempt is answered exactly once.
 */
class AndroidVoiceInput(
    context: Context,
    private val maxListenMs: Long = MAX_LISTEN_MS,
    private val graceMs: Long = RESULT_GRACE_MS,
) : VoiceInput {

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null

    /**
     * The current attempt, or null once it has been cancelled. Every callback and every
     * scheduled action checks that its session is still live first: a session that has been
     * cancelled or replaced must never be allowed to speak.
     */
    private var session: Session? = null

    /** Flips to false after an on-device error; the next session goes online. */
    @Volatile
    private var preferOnDevice = true

    /**
     * Any throw from the platform check is reported as unavailable.
     */
    override fun isAvailable(): Boolean =
        runCatching { SpeechRecognizer.isRecognitionAvailable(appContext) }.getOrDefault(false)

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    override fun start(listener: VoiceInput.Listener) {
        // Checked before cancel(), so a refused start leaves any running attempt untouched.
        if (!hasPermission()) return listener.onError(VoiceError.NO_PERMISSION)
        if (!isAvailable()) return listener.onError(VoiceError.UNAVAILABLE)

        cancel() // never two recognizers alive at once

        // On-device recognition needs API 31 (S); once preferOnDevice is false it stays false for
        // this instance.
        val onDevice = preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext) }.getOrDefault(false)
        val r = runCatching {
            if (onDevice) SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
            else SpeechRecognizer.createSpeechRecognizer(appContext)
        }.getOrNull() ?: return listener.onError(VoiceError.UNAVAILABLE)
        // Recognizer and session are stored before the listener is attached, so the first callback
        // already finds its session live.
        recognizer = r
        val s = Session(listener)
        session = s

        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                if (s.live()) listener.onReady()
            }
            override fun onRmsChanged(rmsdB: Float) {
                // Maps roughly -2..10 dB onto 0..1: -2 gives 0, 4 gives 0.5, 10 or more gives 1.
                if (s.live()) listener.onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onBeginningOfSpeech() = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onPartialResults(partialResults: Bundle?) {
                if (!s.live()) return
                partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let(listener::onPartial)
            }

            override fun onResults(results: Bundle?) {
                val alternatives = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.filter { it.isNotBlank() }.orEmpty()
                // With no non-blank alternative the text is empty and the attempt ends as
                // NO_MATCH.
                val text = alternatives.firstOrNull().orEmpty()
                // A negative score is treated as no confidence and becomes null.
                val confidence = results
                    ?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                    ?.firstOrNull()
                    ?.takeIf { it >= 0f }
                // Late results for a cancelled or replaced session are dropped here.
                s.finish {
                    if (text.isBlank()) it.onError(VoiceError.NO_MATCH)
                    else it.onHeard(Heard(text, alternatives.drop(1).distinct(), confidence, Heard.Source.SYSTEM))
                }
            }

            override fun onError(error: Int) {
                // The on-device engine failed with a language/availability error. Remember that
                // and retry the same listener online.
                if (onDevice && error >= SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED && s.live()) {
                    preferOnDevice = false
                    // Posted so that the cancel() inside start() destroys r after this callback
                    // has returned.
                    main.postAtTime({ start(listener) }, s, SystemClock.uptimeMillis())
                    return
                }
                val mapped = when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> VoiceError.NO_MATCH
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> VoiceError.NO_PERMISSION
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> VoiceError.BUSY
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> VoiceError.NETWORK
                    SpeechRecognizer.ERROR_CLIENT -> VoiceError.OTHER
                    else -> if (error >= SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) VoiceError.UNAVAILABLE else VoiceError.OTHER
                }
                s.finish { it.onError(mapped) }
            }
        })

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fa-IR")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            // A short pause ends the command. Hint only; engines may ignore it.
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2_500L)

        runCatching { r.startListening(intent) }.onFailure {
            // Returning here skips the watchdog, so a failed start leaves nothing scheduled.
            return s.finish { it.onError(VoiceError.UNAVAILABLE) }
        }

        // Wall-clock watchdog. stopListening() ends the audio; if the engine then never
        // delivers results, the attempt ends as NO_MATCH after the grace window.
        main.postAtTime({
            // Both watchdog stages are posted with s as token, so finish() or cancel() removes
            // them. With the defaults the attempt ends at the latest after 15000 + 4000 = 19000
            // ms.
            if (!s.live()) return@postAtTime
            runCatching { r.stopListening() }
            main.postAtTime({
                if (!s.live()) return@postAtTime
                // Read before cancel(), which nulls session; live() is false afterwards even
                // though done stays false.
                val l = s.listener
                cancel()
                l.onError(VoiceError.NO_MATCH)
            }, s, SystemClock.uptimeMillis() + graceMs)
        }, s, SystemClock.uptimeMillis() + maxListenMs)
    }

    override fun stop() {
        // Only ends the audio; the session stays live, results still arrive through finish(), and
        // the watchdog keeps running.
        runCatching { recognizer?.stopListening() }
    }

    override fun cancel() {
        session?.let(main::removeCallbacksAndMessages) // also kills the watchdog chain
        session = null
        // cancel() can itself throw; destroy() must still run, or the instance leaks.
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
    }

    /**
     * One attempt. `done` plus the identity check in [live] is the single source of truth
     * for "has this attempt been answered" — results, errors and the watchdog all go through
     * [finish], so the caller hears back at most once and only for the latest attempt.
     */
    private inner class Session(val listener: VoiceInput.Listener) {
        var done = false

        fun live(): Boolean = !done && session === this

        fun finish(deliver: (VoiceInput.Listener) -> Unit) {
            if (done || session !== this) return
            done = true
            // Drops any pending watchdog stage for this attempt.
            main.removeCallbacksAndMessages(this)
            deliver(listener)
        }
    }

    companion object {
        /** Hard stop on any attempt, regardless of what the engine does. */
        const val MAX_LISTEN_MS = 15_000L

        /** How long to wait for results after we have already told the engine to stop. */
        const val RESULT_GRACE_MS = 4_000L
    }
}
