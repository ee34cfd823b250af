package app.aldebex.senior

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import app.aldebex.model.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Gelen intent'ler; onCreate ve onNewIntent aynı akışa yazar.
     */
    private val intents = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ses tuşları medya sesini ayarlar.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The container is started before CrashGuard reads its mirror and before the UI receives
        // it.
        val container = (application as AldebexApp).container
        container.start()

        // Güvenli başlatma gerekip gerekmediğine CrashGuard karar verir.
        val startSafe = CrashGuard.shouldStartSafe(container.mirror)

        // Set before setContent so the first composition already sees the launch intent, or null
        // after a restore.
        intents.value = LaunchIntents.onCreate(intent, savedInstanceState != null)

        setContent {
            AldebexRoot(
                container = container,
                startSafe = startSafe,
                intents = intents,
                applySystemBars = ::applySystemBars,
            )
        }
        // The debug receiver is registered only in debug builds.
        if (BuildConfig.DEBUG) registerDebugVoice(container)
    }

    /** Debug: yayınla gelen metni doğrudan duyulmuş sesli komut gibi işler. */
    private fun registerDebugVoice(container: AppContainer) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The b64 extra takes precedence. If decoding fails, the plain text extra is used.
                // With neither extra, the broadcast is ignored.
                val text = intent.getStringExtra("b64")
                    ?.let { runCatching { String(Base64.decode(it, Base64.DEFAULT)) }.getOrNull() }
                    ?: intent.getStringExtra("text")
                    ?: return
                container.voiceFirst.debugHeard(text)
            }
        }
        // Kept so onDestroy can unregister it.
        debugVoice = receiver
        // Exported, so broadcasts from other processes can reach it.
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter(ACTION_DEBUG_HEARD),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Stays null in release builds, so onDestroy has nothing to unregister there.
     */
    private var debugVoice: BroadcastReceiver? = null

    override fun onDestroy() {
        debugVoice?.let {
            // unregisterReceiver throws if the receiver is not registered; that failure is
            // ignored.
            runCatching { unregisterReceiver(it) }
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwrites any value not yet consumed, because the flow keeps only the latest intent.
        intents.value = intent
    }

    /** Sistem çubuğu ikonlarının rengi ile zeminin aynı yöne bakması için. */
    private fun applySystemBars(mode: ThemeMode) {
        // Kontrast modu koyu zeminli: bar ikonları da beyaz.
        if (mode == ThemeMode.CONTRAST) {
            // The dark style gives light bar icons. The light style below gives dark icons.
            enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        } else {
            enableEdgeToEdge(
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            )
        }
    }

    companion object {
        const val ACTION_DEBUG_HEARD = "app.aldebex.senior.DEBUG_HEARD"
        const val ACTION_OPEN_LINK = "app.aldebex.senior.OPEN_LINK"
        const val ACTION_OPEN_REQUEST = "app.aldebex.senior.OPEN_REQUEST"
        const val ACTION_OPEN_MESSAGE = "app.aldebex.senior.OPEN_MESSAGE"
        const val EXTRA_ID = "id"
        const val ACTION_OPEN_PROPOSAL = "app.aldebex.senior.OPEN_PROPOSAL"
        const val ACTION_OPEN_SOS = "app.aldebex.senior.OPEN_SOS"
        const val ACTION_OPEN_TODAY = "app.aldebex.senior.OPEN_TODAY"
        const val ACTION_OPEN_WHO_SEES = "app.aldebex.senior.OPEN_WHO_SEES"
    }
}
