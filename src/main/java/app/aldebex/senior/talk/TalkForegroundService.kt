/*
 * Keeps a talk running as a foreground service with an ongoing call notification. start puts a
 * session-based title and a microphone flag into the intent. onStartCommand builds the
 * notification from them and promotes the service, stopping it if that fails. stop ends the
 * service.
 */
package app.aldebex.senior.talk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.aldebex.model.TalkSession
import app.aldebex.senior.R

class TalkForegroundService : Service() {
override fun onBind(intent: Intent?): IBinder? = null

override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
TalkScreen.ensureChannel(this)
// Falls back to the generic talk title when the extra is absent.
val title = intent?.getStringExtra(EXTRA_TITLE) ?: getString(R.string.talk_title)
val notification =
    NotificationCompat.Builder(this, "talk_running")
        .setSmallIcon(R.drawable.ic_stat_aldebex)
        .setContentTitle(title)
        .setContentText(getString(R.string.talk_notif_running))
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(TalkScreen.pendingIntent(this))
        .build()
// The microphone service type is only requested on API 30+ when the mic is allowed.
val mic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
    intent?.getBooleanExtra(EXTRA_MIC, false) == true
val type = if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
val ok =
    runCatching {
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }.isSuccess
// Any exception from startForeground is caught, and the service then stops itself instead of
// staying started.
if (!ok) stopSelf()
// If the process is killed, the system does not recreate the service.
return START_NOT_STICKY
}

companion object {
    const val NOTIFICATION_ID = 1102
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_MIC = "mic"

    fun start(context: Context, s: TalkSession, micAllowed: Boolean) {
        val intent =
            Intent(context, TalkForegroundService::class.java)
                .putExtra(EXTRA_TITLE, TalkScreen.title(context, s))
                .putExtra(EXTRA_MIC, micAllowed)
        // Any exception from startService is swallowed, so start never throws.
        runCatching { context.startService(intent) }
    }

    fun stop(context: Context) {
        runCatching { context.stopService(Intent(context, TalkForegroundService::class.java)) }
    }
}
}
