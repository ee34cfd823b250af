package app.aldebex.senior.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.aldebex.senior.AldebexApp

/**
 * Records the answer chip tapped on an alert.
 */
class AlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val fire = AlarmFire.from(intent) ?: return
        // A missing or unknown answer name makes valueOf throw. runCatching turns that into null,
        // and the tap is ignored. The match is case-sensitive.
        val answer = runCatching { AlertAnswer.valueOf(intent.getStringExtra(EXTRA_ANSWER).orEmpty()) }
            .getOrNull() ?: return
        val container = (context.applicationContext as AldebexApp).container
        runAsync {
            container.alertEngine.answer(fire, answer)
        }
    }

    companion object {
        /** Wakes this receiver and is written into an answer chip's intent. */
        const val ACTION_ANSWER = "app.aldebex.senior.ALERT_ANSWER"
        const val EXTRA_ANSWER = "answer"
    }
}
