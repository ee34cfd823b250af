package app.aldebex.senior.talk

import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.data.ConfigRepository

/**
 * The connected-talk surface, shown over the lock screen with the screen kept on.
 */
class TalkActivity : ComponentActivity() {
    /**
     * Deferred until first use in onCreate, after the activity is attached.
     */
    private val controller by lazy { TalkController.from(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and wake the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Below O_MR1 the activity setters do not exist, so the window flags are used instead.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The volume buttons move the media stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        val container = (application as AldebexApp).container
        setContent {
            // Falls back to the default blueprint when the mirror has none yet.
            AldebexTheme(blueprint = container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT) {
                val ui by controller.ui.collectAsStateWithLifecycle()
                val caption by container.captions.caption.collectAsStateWithLifecycle()
                // Close once the talk goes idle.
                LaunchedEffect(ui.phase) {
                    // Keyed on phase, so this reruns only when the phase changes, and finishes
                    // once the talk reaches IDLE.
                    if (ui.phase == TalkController.Phase.IDLE) finish()
                }
                TalkScreenContent(ui, caption, controller)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        controller.onScreen(true)
    }

    override fun onPause() {
        // Screen visibility is reported before the pause completes; onResume reports it back on
        // every return.
        controller.onScreen(false)
        super.onPause()
    }
}
