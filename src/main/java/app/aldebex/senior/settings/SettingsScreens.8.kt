package app.aldebex.senior.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.blueprint.Labels
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Blueprint
import app.aldebex.senior.R
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
fun HistoryScreen(vm: SettingsViewModel) {
    val history by vm.history.collectAsStateWithLifecycle()
    // Kept with rememberSaveable so the confirmation survives rotation; nothing resets it, so the
    // banner stays for the rest of this screen's life.
    var restored by rememberSaveable { mutableStateOf(false) }
    SeniorScreen(title = stringResource(R.string.history_title)) {
        // Undo is offered only with at least two entries, because the first entry is the version
        // in use and there must be an older one to go back to.
        if (history.size >= 2) {
            BigButton(
                label = stringResource(R.string.history_undo),
                onClick = {
                    vm.rollbackPrevious()
                    restored = true
                },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = SeniorIcons.history,
            )
        }
        if (restored) {
            InfoBanner(stringResource(R.string.history_restored), tone = Tone.OK)
        }

        // With no entries only this message shows, because the loop below draws nothing.
        if (history.isEmpty()) {
            EmptyState(stringResource(R.string.history_empty), SeniorIcons.history)
        }
        history.forEachIndexed { index, item ->
            SeniorCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight lets the version title take the spare width, so the current chip
                    // sits at the end of the row.
                    Text(
                        text = stringResource(
                            R.string.history_version,
                            PersianDigits.toPersian(item.version),
                        ),
                        style = AldebexTheme.type.title,
                        color = AldebexTheme.colors.text,
                        modifier = Modifier.weight(1f),
                    )
                    // The first entry is the version currently in use.
                    if (index == 0) {
                        StateChip(stringResource(R.string.history_current), tone = Tone.OK)
                    }
                }
                // createdAt is epoch milliseconds shown in the device's default time zone, so the
                // same entry can show a different day and time on another device.
                val created = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(item.createdAt),
                    ZoneId.systemDefault(),
                )
                Text(
                    text = "${authorText(item)} · ${PersianCalendarNames.dayMonth(created.toLocalDate())} · ${PersianTime.clock(created.toLocalTime())}",
                    style = AldebexTheme.type.caption,
                    color = AldebexTheme.colors.textSecondary,
                )
                Text(
                    text = listOf(
                        Labels.layout(item.layout),
                        Labels.theme(item.theme),
                        "×" + Labels.decimal(item.type.scale),
                    ).joinToString(" · "),
                    style = AldebexTheme.type.body,
                    color = AldebexTheme.colors.text,
                )
                // The current version gets no restore button, since restoring it would change
                // nothing.
                if (index > 0) {
                    BigButton(
                        label = stringResource(R.string.history_restore),
                        onClick = {
                            vm.rollbackTo(item.version)
                            restored = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SECONDARY,
                        leadingIcon = SeniorIcons.history,
                    )
                }
            }
        }
    }
}
