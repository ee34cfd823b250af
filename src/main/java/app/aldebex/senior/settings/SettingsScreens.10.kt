/*
 * Compose screen for debug settings that lets the backend URL be edited and re-applied, and shows
 * outbox, sync and token status. It collects three flows from the container (settings, sync
 * status, outbox pending) and keeps the edited URL in local state. The button resolves pairing
 * data from the stored settings plus the edited URL, then launches the apply step in a coroutine
 * and raises the saved notice.
 */
package app.aldebex.senior.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.senior.R
import app.aldebex.senior.nav.localContainer
import app.aldebex.senior.ui.SeniorField
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.SeniorSecondaryButton
import kotlinx.coroutines.launch

@Composable
fun DebugScreen(onBack: () -> Unit) {
    val c = localContainer.current
    // Null until the settings flow first emits, so every field read below is null-safe.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    val syncStatus by c.sync.status.collectAsStateWithLifecycle()
    val pending by c.outbox.pending.collectAsStateWithLifecycle(initialValue = 0)
    // Falls back to the container's current base URL when no debug override is stored
    var url by rememberSaveable(settings?.debugBaseUrl) {
        mutableStateOf(settings?.debugBaseUrl ?: c.baseUrl.baseUrl())
    }
    val scope = rememberCoroutineScope()
    // Any edit in the field clears this flag, hiding the saved notice.
    var saved by remember { mutableStateOf(false) }
    SeniorScreen(stringResource(R.string.settings_debug), onBack) {
        SeniorField("Backend URL", url, { url = it; saved = false })
        // Recomputed on each recomposition from the current edited URL; only the first pair
        // component is used.
        val (filled, _) = resolveSeniorPairing(
            deviceCode = settings?.deviceCode, deviceToken = settings?.deviceToken,
            qrCode = settings?.qrCode, baseUrl = url,
        )
        SeniorSecondaryButton(
            "Сохранить и перепривязать", { scope.launch { applyBackendUrl(c, filled, url); saved = true } },
        )
        if (saved) Text("Сохранено. Если привязка не прошла — в экране привязки укажите адрес сервера вручную.")
        Spacer(Modifier.height(8.dp))
        // Token counts as absent when null or blank.
        Text("Очередь: $pending · sync: $syncStatus · token: ${if (settings?.deviceToken.isNullOrBlank()) "нет" else "есть"}")
    }
}
