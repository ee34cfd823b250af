package app.aldebex.senior

import android.app.Application
import app.aldebex.model.AddressForm
import app.aldebex.model.Link
import app.aldebex.senior.family.PendingProposal
import app.aldebex.senior.sync.FlushOutcome
import app.aldebex.senior.sync.SyncWorker
import app.aldebex.senior.voice.Answer
import app.aldebex.senior.voice.Question
import app.aldebex.senior.voice.SpeechPriority
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppContainer(private val app: Application) {

    companion object

    /**
     * پیشنهاد یک عضو خانواده با صدا خوانده می‌شود و جواب «بله» یا «نه»
     * همان تأیید یا رد آن است.
     */
    internal fun announceProposal(p: PendingProposal) {
        voiceScope.launch {
            if (!voiceFirst.enabled || inQuietHours()) return@launch
            // The address form picks informal or formal wording for the closing question.
            val to = config.currentBlueprint().addressForm == AddressForm.TO
            val question = if (to) "قبول می‌کنی؟" else "قبول می‌کنید؟"
            // Only Yes approves and only No rejects; any other answer leaves the proposal pending.
            when (
                voiceFirst.ask(
                    Question(
                        prompt = "${p.proposal.createdByName} پیشنهادی فرستاده: ${p.summary}. $question",
                        priority = SpeechPriority.MESSAGE,
                    ),
                )
            ) {
                Answer.Yes -> {
                    // A thrown error counts as a failed approval, so the user hears that it was
                    // not done.
                    val ok = runCatching { proposals.approve(p.proposal.id) }.getOrDefault(false)
                    speech.say(if (ok) "انجام شد." else "انجام نشد.")
                }
                is Answer.No -> {
                    // Errors from rejecting are swallowed and the same reply is spoken either way.
                    runCatching { proposals.reject(p.proposal.id) }
                    speech.say("باشه، تغییری نکرد.")
                }
                else -> Unit
            }
        }
    }

    /**
     * درخواست پیوستن به خانواده فقط خوانده می‌شود؛ پذیرش همیشه با لمس روی صفحه است.
     */
    internal fun announceLinkRequest(link: Link) {
        voiceScope.launch {
            if (!voiceFirst.enabled || inQuietHours()) return@launch
            speech.say(
                "${link.memberName} می‌خواهد به خانواده بپیوندد. جواب را روی صفحه با لمس بدهید.",
                SpeechPriority.MESSAGE,
            )
        }
    }
    /** کار هماهنگ‌سازی دوره‌ای را زمان‌بندی می‌کند. */
    fun scheduleBackgroundWork() = SyncWorker.schedulePeriodic(app)

    /**
     * منطقهٔ زمانی عوض شد — یک‌بار هماهنگ‌سازی کن و اگر کامل نشد و حلقه فعال است،
     * برای زمان آنلاین‌شدن زمان‌بندی کن.
     */
    suspend fun onTimeZoneChanged() {
        // حداکثر شش ثانیه برای هماهنگ‌سازی فوری
        val drained = runCatching { withTimeoutOrNull(6_000) { sync.runOnce(false) } }
            .getOrNull() == FlushOutcome.DONE
        // A timeout, an exception or any outcome other than DONE counts as not drained; an
        // unreadable setting counts as circle disabled.
        if (!drained && runCatching { settings.current().circleEnabled }.getOrDefault(false)) {
            SyncWorker.scheduleWhenOnline(app)
        }
    }
}
