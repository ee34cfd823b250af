package app.aldebex.senior.settings

import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.Ids
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Content of the debug screen: server address field, sync status and the sync, demo,
// alarm, ring and crash test controls.
@Composable
private fun ColumnScope.DebugPanel(
    url: MutableState<String>,
    scope: CoroutineScope,
    container: AppContainer,
    saved: MutableState<Boolean>,
    status: State<SyncStatus>,
    pending: State<Int>,
) {
    // Any edit clears the saved flag, so the banner never claims the text in the field is already
    // stored.
    BigTextField(
        value = url.value,
        onValueChange = {
            url.value = it
            saved.value = false
        },
        label = stringResource(R.string.settings_debug_url),
        keyboardType = KeyboardType.Uri,
    )
    BigButton(
        label = stringResource(R.string.save),
        onClick = {
            scope.launch {
                container.updateServerUrl(url.value)
                // Set only after updateServerUrl returns, so if it throws, the saved banner stays
                // hidden.
                saved.value = true
            }
        },
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = AldebexIcons.check,
    )
    if (saved.value) {
        InfoBanner(
            text = stringResource(R.string.settings_saved),
            tone = Tone.OK,
        )
    }
    // A lastSuccessAt of 0 or less means no sync has ever succeeded. It shows the "never" text
    // instead of a time relative to the epoch.
    val statusText = if (status.value.lastSuccessAt > 0L) {
        PersianTime.relative(status.value.lastSuccessAt, container.clock.now(), container.clock.zone())
    } else {
        stringResource(R.string.settings_debug_never)
    }
    Text(
        text = stringResource(
            R.string.settings_debug_status,
            statusText,
            PersianDigits.toPersian(pending.value),
        ),
        style = AldebexTheme.type.caption,
        color = AldebexTheme.colors.textSecondary,
    )
    BigButton(
        label = stringResource(R.string.settings_debug_sync),
        onClick = { scope.launch { container.syncClient.syncNow() } },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        leadingIcon = SeniorIcons.refresh,
    )
    BigButton(
        label = stringResource(R.string.settings_debug_demo),
        onClick = {
            scope.launch {
                container.seedDemoData()
                // The toast waits until seeding finishes. It uses the application context because
                // it runs inside a coroutine, not in composition.
                Toast.makeText(
                    container.app,
                    container.app.getString(R.string.settings_debug_demo_done),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        leadingIcon = AldebexIcons.users,
    )
    BigButton(
        label = stringResource(R.string.settings_debug_alarm),
        onClick = {
            scope.launch {
                // first() takes one snapshot of the open tasks and does not keep collecting, so
                // alarms are rescheduled once per press.
                val tasks = container.tasksRepo.observeOpen().first()
                container.notificationScheduler.rescheduleAll(tasks)
                Toast.makeText(
                    container.app,
                    container.app.getString(R.string.settings_debug_alarm_done),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        leadingIcon = SeniorIcons.bell,
    )
    // Each press gets a fresh id suffix, so repeated rings never share an id.
    BigButton(
        label = stringResource(R.string.settings_debug_ring),
        onClick = {
            container.ringer.ring(
                "debug-${Ids.new()}",
                container.app.getString(R.string.app_name),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        leadingIcon = SeniorIcons.phone,
    )
    // Crashing needs a second tap. While the sheet is open the button is hidden. Dismissing resets
    // the flag and brings the button back. Confirming throws on purpose to crash the app.
    var confirmCrash by remember { mutableStateOf(false) }
    if (confirmCrash) {
        ConfirmSheet(
            title = stringResource(R.string.settings_debug_crash),
            onConfirm = { throw IllegalStateException("Safe-home test crash (debug)") },
            onDismiss = { confirmCrash = false },
        )
    } else {
        BigButton(
            label = stringResource(R.string.settings_debug_crash),
            onClick = { confirmCrash = true },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.DANGER,
        )
    }
}
