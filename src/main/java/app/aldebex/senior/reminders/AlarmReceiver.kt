package app.aldebex.senior.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.aldebex.senior.AldebexApp

/**
 * Fires a reminder's stored alarm by handing it to the alert engine.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an item id are dropped before the container is touched.
        val fire = AlarmFire.from(intent) ?: return
        // The cast assumes the application class is AldebexApp. Any other class throws
        // ClassCastException here.
        val container = (context.applicationContext as AldebexApp).container
        runAsync {
            container.alertEngine.onAlarm(fire)
        }
    }

    companion object {
        const val ACTION_ALARM = "app.aldebex.senior.ALARM"
    }
}
