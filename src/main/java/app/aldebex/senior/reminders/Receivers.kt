package app.aldebex.senior.reminders

import android.content.BroadcastReceiver
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Shared scope for receiver work; one failing job does not cancel the others. */
private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Run [block] inside goAsync() so the process stays alive through finish(). */
internal fun BroadcastReceiver.runAsync(block: suspend () -> Unit) {
    // goAsync keeps the broadcast pending after onReceive returns, until finish() is called.
    val pending = goAsync()
    receiverScope.launch {
        try {
            block()
        } catch (e: Exception) {
            // A failing job must not crash the receiver's process.
            Log.e("runAsync", "Receiver work failed", e)
        } finally {
            // In finally, so finish() runs on success, failure or cancellation alike.
            pending.finish()
        }
    }
}
