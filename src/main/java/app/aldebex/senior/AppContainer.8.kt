package app.aldebex.senior

import android.app.Application
import android.app.NotificationManager
import android.speech.SpeechRecognizer
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.FamilyMessage
import app.aldebex.model.MessageKind
import app.aldebex.senior.core.Clock
import app.aldebex.senior.voice.Answer
import app.aldebex.senior.voice.ListenSource
import app.aldebex.senior.voice.Question
import app.aldebex.senior.voice.SpeakSource
import app.aldebex.senior.voice.SpeechPriority
import app.aldebex.senior.voice.VoiceHealth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppContainer(
  private val app: Application,
  private val clock: Clock,
  private val voiceHealth: MutableStateFlow<VoiceHealth>,
) {
  companion object

  // Any interruption filter stricter than "all" counts as do-not-disturb.
  private fun doNotDisturb(): Boolean =
    runCatching {
      (app.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter ?: 1) > 1
    }.getOrDefault(false)

  /**
   * True while the device is in do-not-disturb mode, or while the local time falls inside
   * the configured quiet-hours range.
   */
  internal suspend fun inQuietHours(): Boolean {
    // Do-not-disturb wins over the configured range; if the check fails it counts as off.
    if (doNotDisturb()) return true
    val qh = config.snapshot().prefs.quietHours ?: return false
    val now = clock.localNow().toLocalTime()
    // Minutes since midnight with seconds dropped, e.g. 07:30 → 450.
    val n = now.hour * 60 + now.minute
    val a = qh.start.minutesOfDay
    val b = qh.end.minutesOfDay
    // End is exclusive and equal bounds mean an empty window; e.g. 22:00–07:00 gives a=1320,
    // b=420, so 23:30 (1410) and 06:59 (419) are quiet but 07:00 (420) is not.
    return if (a <= b) n in a until b else (n >= a || n < b) // window can wrap midnight
  }

  /**
   * Announces a newly arrived family message, unless voice-first is off or it is quiet hours.
   * Text messages are read straight away when the blueprint allows auto-read; otherwise the
   * senior is asked first. Messages read aloud are marked as read.
   */
  internal fun announceMessage(m: FamilyMessage) {
    voiceScope.launch {
      if (!voiceFirst.enabled) return@launch
      if (inQuietHours()) return@launch
      val bp = config.currentBlueprint()
      val text = m.text?.takeIf { m.kind == MessageKind.TEXT && it.isNotBlank() }
      // Without auto-read, or for voice and photo messages, ask before going on.
      if (text == null || !bp.voice.autoRead) {
        // Any answer other than an explicit Yes drops the announcement.
        if (voiceFirst.ask(
            Question("پیامِ تازه از ${m.fromName}. بخونم؟", priority = SpeechPriority.MESSAGE),
          ) != Answer.Yes
        ) return@launch
        if (text == null) {
          speech.say(
            if (m.kind == MessageKind.VOICE) "پیام صوتی است. در صفحه\u0654 پیام پخش می\u200cشود."
            else "عکس است. روی صفحه ببینید.",
          )
          voiceNavigation.tryEmit(VoiceScreen.MESSAGES)
          return@launch
        }
        // A failed markRead is ignored, so the message just stays unread.
        speech.say(text, SpeechPriority.MESSAGE).also { runCatching { messages.markRead(m.id) } }
      } else speech.say("پیامِ تازه از ${m.fromName}: $text", SpeechPriority.MESSAGE)
        .also { runCatching { messages.markRead(m.id) } }
    }
  }

  /**
   * Rebuilds the whole voice status from the given speak source and what listening is currently
   * possible.
   */
  internal fun onSpeakSource(src: SpeakSource) {
    val phone = phoneSpeaker.engine.value?.label
    val speaking = when (src) {
      SpeakSource.SERVER -> "صدای سرور"
      SpeakSource.PHONE -> "صدای گوشی" + (phone?.let { ": $it" }.orEmpty())
      // Without a usable phone engine, say that no Persian engine is installed.
      SpeakSource.CAPTIONS -> when {
        phoneSpeaker.available.value -> "بدون صدا"
        else -> "بدون صدا: موتور فارسی نصب نیست"
      }
    }
    // Order matters: the first matching source wins, so on-device Vosk is preferred over the
    // system recognizer.
    val listen = when {
      voskEngine.model() != null && aiCloud.transcriber.enabled() -> ListenSource.VOSK_AND_SERVER
      voskEngine.model() != null -> ListenSource.VOSK
      // If the availability check throws, listening counts as unavailable.
      runCatching { SpeechRecognizer.isRecognitionAvailable(app) }.getOrDefault(false) ->
        ListenSource.SYSTEM
      else -> ListenSource.NONE
    }
    val listenLine = when (listen) {
      ListenSource.VOSK_AND_SERVER -> "شنیدن: روی گوشی، و با سرور وقتی اینترنت هست"
      ListenSource.VOSK -> "شنیدن: روی گوشی، بی\u200cاینترنت"
      ListenSource.SYSTEM -> "شنیدن: تشخیص گفتار خود گوشی (مدل فانوس هنوز آماده نیست)"
      ListenSource.NONE -> "بدون شنیدن: با لمس کار کنید"
    }
    voiceHealth.value = VoiceHealth(src, speaking, listen, listenLine)
  }
}
