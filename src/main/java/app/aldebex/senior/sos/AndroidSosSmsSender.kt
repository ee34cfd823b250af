package app.aldebex.senior.sos

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager

import androidx.core.content.ContextCompat

import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.hasPermission

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * ارسال پیامک با SmsManager. نتیجهٔ ارسال هر بخش با broadcast می‌رسد؛
 * اگر دست‌کم یک بخش در مهلت با موفقیت فرستاده شود true برمی‌گردد.
 */
class AndroidSosSmsSender(context: Context) : SosSmsSender {
    private val app = context.applicationContext

    override suspend fun send(numbers: List<String>, body: String): Boolean {
        if (numbers.isEmpty()) return false
        if (!app.hasPermission(Manifest.permission.SEND_SMS)) return false
        val manager = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) app.getSystemService(SmsManager::class.java)
            else @Suppress("DEPRECATION") SmsManager.getDefault()
        }.getOrNull() ?: return false
        // A fresh action per call keeps reports from other sends out of this receiver.
        val action = "app.aldebex.senior.SOS_SMS_SENT." + Ids.new()
        // Unlimited capacity means trySend from onReceive never drops a report while nothing is
        // receiving.
        val results = Channel<Boolean>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.trySend(resultCode == Activity.RESULT_OK)
            }
        }
        // RECEIVER_NOT_EXPORTED: فقط broadcastهای خود برنامه نتیجهٔ ارسال را گزارش می‌کنند.
        ContextCompat.registerReceiver(app, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The finally block runs on every return and on cancellation, so the receiver is always
        // unregistered.
        return try {
            val parts = manager.divideMessage(body)
            var expected = 0
            numbers.forEachIndexed { index, number ->
                val pending = parts.indices.map { part ->
                    PendingIntent.getBroadcast(
                        app,
                        index * 100 + part,
                        Intent(action).setPackage(app.packageName),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
                // خطای ارسال به یک شماره بقیه را متوقف نمی‌کند؛ فقط بخش‌های
                // ارسال‌شده در شمار نتیجه‌های مورد انتظار می‌آیند.
                if (runCatching { manager.sendMultipartTextMessage(number, null, parts, ArrayList(pending), null) }.isSuccess) {
                    // Each sent part produces one broadcast, so one result is expected per part.
                    expected += parts.size
                }
            }
            if (expected == 0) return false
            // The first successful part returns true. If every expected report fails, the result
            // is false. A timeout gives null, which also becomes false.
            withTimeoutOrNull(SENT_TIMEOUT_MS) {
                repeat(expected) {
                    if (results.receive()) return@withTimeoutOrNull true
                }
                false
            } == true
        } finally {
            runCatching { app.unregisterReceiver(receiver) }
            // After close, late trySend calls fail quietly.
            results.close()
        }
    }

    companion object {
        // بیشترین زمان انتظار برای گزارش ارسال بخش‌ها.
        const val SENT_TIMEOUT_MS = 45_000L
    }
}
