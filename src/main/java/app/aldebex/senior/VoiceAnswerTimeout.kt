/*
 * Asks a spoken question at SOS priority and cancels a running SOS countdown if the answer is no.
 */
package app.aldebex.senior

import app.aldebex.senior.sos.SosState
import app.aldebex.senior.voice.Answer
import app.aldebex.senior.voice.Question
import app.aldebex.senior.voice.SpeechPriority
import kotlinx.coroutines.withTimeoutOrNull

internal class VoiceAnswerTimeout(private val seconds: Int, private val container: AppContainer, private val text: String) {
  suspend fun ask() {
    // If nobody answers, the result is null after seconds × 1000 ms (for example 10 → 10,000), and
    // the SOS is left untouched.
    val answer = withTimeoutOrNull(seconds * 1000L) {
      container.voiceFirst.ask(Question(text, priority = SpeechPriority.SOS))
    }
    if (answer is Answer.No && container.sos.state.value is SosState.Countdown) container.sos.cancel()
  }
}
