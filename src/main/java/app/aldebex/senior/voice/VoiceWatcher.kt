package app.aldebex.senior.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/**
 * Listens for screen-on and for packages being added, removed or replaced, and forwards each to
 * its callback.
 */
class VoiceWatcher(
  private val context: Context,
  /** Called on SCREEN_ON. */
  private val onScreenOn: () -> Unit,
  /** Called when a package is added, removed or replaced. */
  private val onEnginesChanged: () -> Unit,
) {
  private val screen = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = onScreenOn()
  }

  private val packages = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = onEnginesChanged()
  }

  fun start() {
    // applicationContext, not the Activity's, so no Activity is kept alive. Both receivers are
    // not exported: only the system needs to deliver these.
    val appContext = context.applicationContext
    // A failed registration is swallowed: that receiver never fires, but start() still goes on to
    // the package receiver.
    runCatching {
      ContextCompat.registerReceiver(
        appContext,
        screen,
        IntentFilter(Intent.ACTION_SCREEN_ON),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
    }
    val pf = IntentFilter().apply {
      addAction(Intent.ACTION_PACKAGE_ADDED)
      addAction(Intent.ACTION_PACKAGE_REMOVED)
      addAction(Intent.ACTION_PACKAGE_REPLACED)
      // Package broadcasts carry a package: data URI; without this scheme the filter matches none
      // of them.
      addDataScheme("package")
    }
    runCatching {
      ContextCompat.registerReceiver(
        appContext,
        packages,
        pf,
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
    }
  }
}
