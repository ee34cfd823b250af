/*
 * Lists saved history entries in a card and lets the user restore one, either by tapping its row
 * or by the primary button, which takes the first entry. Both paths call restoreHistory, then
 * reset on the view model, then set a local flag that swaps the list for a confirmation line.
 */
package app.aldebex.senior.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.senior.R
import app.aldebex.senior.nav.localContainer
import app.aldebex.senior.ui.Section
import app.aldebex.senior.ui.SectionCard
import app.aldebex.senior.ui.SenderListRow
import app.aldebex.senior.ui.SeniorDivider
import app.aldebex.senior.ui.SeniorPrimaryButton
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.SeniorSupportLine

// The history screen gets its view model, collects the history list and
// keeps a flag that is set once an entry has been restored.
@Composable
fun HistoryScreen(onBack: () -> Unit, vm: SettingsViewModel = run {
    // The container is read here because the factory lambda is not composable.
    val container = localContainer.current
    // The factory runs only when the current ViewModelStore has no SettingsViewModel yet.
    viewModel {
        createSavedStateHandle()
        SettingsViewModel(container)
    }
}) {
    // The list is collected only while the lifecycle is at least started.
    val history by vm.history.collectAsStateWithLifecycle()
    // A plain remember keeps the flag across recompositions, but not across configuration changes.
    var restored by remember {
        mutableStateOf(false)
    }
    SeniorScreen(stringResource(R.string.history_title), onBack = onBack) {
        SectionCard {
            // No code sets the flag back to false, so the list stays hidden until this composable
            // leaves composition.
            if (restored) {
                Section(title = "") {
                    SeniorSupportLine(stringResource(R.string.history_restored))
                }
            } else if (history.isEmpty()) {
                SeniorSupportLine(stringResource(R.string.history_empty))
            } else {
                for (bp in history) {
                    // A goal of 100 characters shows its first 70 plus an ellipsis, and one of
                    // exactly 70 stays unchanged. The subtitle keeps the first 16 characters of
                    // createdAt's text, with each T replaced by a space.
                    SenderListRow(leadingIcon = Icons.Filled.History, title = bp.goal.take(70).let { if (bp.goal.length > 70) "$it…" else it }, subtitle = bp.createdAt.toString().take(16).replace("T", " "), onClick = {
                        vm.restoreHistory(bp)
                        vm.reset()
                        restored = true
                    })
                    SeniorDivider()
                }
                SeniorPrimaryButton(text = stringResource(R.string.history_restore), onClick = {
                    history.firstOrNull()?.let {
                        vm.restoreHistory(it)
                        vm.reset()
                        restored = true
                    }
                }, leadingIcon = Icons.Filled.History, enabled = !history.isEmpty())
            }
        }
    }
}
