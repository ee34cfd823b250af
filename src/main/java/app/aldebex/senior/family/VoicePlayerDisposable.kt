/*
 * Releases a player when its Compose effect is disposed. A null player does nothing, and a failing
 * release is swallowed.
 */
package app.aldebex.senior.family

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class VoicePlayerDisposable(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player?.release() }
    }
}
