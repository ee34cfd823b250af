package app.aldebex.senior.voice

import android.util.Log

/**
 * Thin wrapper over [Log] that never throws: where the `android.util.Log` stubs fail (as under unit
 * tests), the log call is swallowed instead of crashing the caller.
 */
internal object VoiceLog {
  /**
   * Every voice log line shares this tag, so one filter shows them all.
   */
  const val TAG = "FanoosVoice"

  fun i(message: String) { runCatching { Log.i(TAG, message) } }
  fun w(message: String) { runCatching { Log.w(TAG, message) } }
}
