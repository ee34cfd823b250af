/*
 * Shows a full-screen alert that wakes and holds the screen while the ringer session is active,
 * and closes itself once that session ends. Compose content observes the ringer's session state: a
 * non-null session shows the sender's name, and null triggers finish(). The pulsing circle comes
 * from an infinite transition, and the single button hands control back to the ringer through
 * stop(found = true), which is the only way the screen itself acts on the ringer.
 */
package app.aldebex.senior.family

import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.R
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.ui.QuickButton
import app.aldebex.senior.ui.SeniorIcons

/** Полноэкранный «вас ищут»: крупно, пульсирует круг, громкий звук уже идёт из Ringer. */
class RingActivity : ComponentActivity() {

    companion object {
        const val EXTRA_COMMAND = "command"
    }

    /**
     * The window flags are set before setContent, so the first frame is drawn already over the
     * lock screen and with the screen kept on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both flags are deprecated from API 27 on, hence the suppression and the version gate:
        // older devices get them as window flags only.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < 27) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Applied on every API level, so the display does not time out while the alert is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // ручки громкости меняют громкость медиапотока
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The activity depends on the application being AldebexApp; any other Application type
        // makes this cast throw at startup.
        val container = (application as AldebexApp).container
        val ringer = container.ringer

        setContent {
            // Falls back to the default blueprint when the mirror returns null, so the theme
            // always has a configuration.
            AldebexTheme(container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT) {
                // collectAsStateWithLifecycle stops collecting while the activity is below STARTED
                // and picks up the current value again on return, so a session ended in the
                // background still closes the screen.
                val session by ringer.session.collectAsStateWithLifecycle()
                // звонок остановили где-то ещё — экран больше не нужен
                LaunchedEffect(session) { if (session == null) finish() }
                val c = AldebexTheme.colors

                // The scale runs from 0.92 to 1.08 over 700 ms and then reverses, so one full
                // pulse takes 1.4 s and the 180 dp circle is drawn between about 166 and 194 dp.
                val transition = rememberInfiniteTransition(label = "pulse")
                val scale by transition.animateFloat(
                    initialValue = 0.92f,
                    targetValue = 1.08f,
                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                    label = "s",
                )

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(c.background)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // scale() is applied before clip, so the circle grows visually without
                    // changing its 180 dp layout size or moving the text below it.
                    Box(
                        modifier = Modifier.size(180.dp).scale(scale).clip(CircleShape)
                            .background(c.accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(SeniorIcons.phone, null, Modifier.size(96.dp), tint = c.onAccent)
                    }
                    // The title is 1.4 times the headline size in the display style; a 28 sp
                    // headline, for example, gives 39.2 sp. Heading plus an assertive live region
                    // makes screen readers announce it at once.
                    Text(
                        stringResource(R.string.ring_title),
                        style = AldebexTheme.type.display.copy(fontSize = AldebexTheme.type.headline.fontSize * 1.4f),
                        color = c.text,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics { heading(); liveRegion = LiveRegionMode.Assertive },
                    )
                    // The sender line is drawn only while a session exists, so it disappears in
                    // the last frame before finish().
                    session?.let {
                        Text(
                            stringResource(R.string.ring_from, it.fromName),
                            style = AldebexTheme.type.title,
                            color = c.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }

                    // The button does not call finish(); the screen closes only after the ringer's
                    // session turns null and the effect above reacts to it.
                    QuickButton(
                        stringResource(R.string.ring_found),
                        { ringer.stop(found = true) },
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SUCCESS,
                        icon = AldebexIcons.check,
                        height = 96.dp,
                    )
                }
            }
        }
    }
}
