package app.aldebex.senior.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.model.Blueprint
import app.aldebex.senior.R
import app.aldebex.senior.nav.containerViewModel
import app.aldebex.senior.ui.SeniorScreen

@Composable
fun SettingsScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    onRecalibrate: () -> Unit,
    vm: SettingsViewModel = containerViewModel { wiring ->
        SettingsViewModel(wiring)
    },
) {
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    SeniorScreen(title = stringResource(R.string.settings_title), onBack = onBack) {
        // The delegated bp is copied into a local so the else branch can use it as non-null. Null
        // means the blueprint has not loaded yet.
        when (val b = bp) {
            null -> SeniorBody(stringResource(R.string.settings_loading))
            else -> {
                SectionHeader(stringResource(R.string.settings_shape), Modifier.padding(top = 16.dp))
                BlueprintShape(b)
                PrimaryButton(
                    label = stringResource(R.string.action_recalibrate),
                    onClick = onRecalibrate,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                )

                SectionHeader(stringResource(R.string.settings_diary))
                TextButton(
                    onClick = { navigate(ActivityHistoryDestination) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    SeniorBody(
                        text = stringResource(R.string.settings_diary_history),
                        kanji = false,
                        color = Accent,
                    )
                }

                SectionHeader(stringResource(R.string.settings_text_size))
                // The label order must match TextSize.entries, because the chosen index is mapped
                // back with TextSize.entries[it].
                ThreeChoice(
                    labels = listOf(
                        stringResource(R.string.text_size_medium),
                        stringResource(R.string.text_size_large),
                        stringResource(R.string.text_size_huge),
                    ),
                    selected = textSizeIndex(vm),
                    onSelect = { vm.setTextSize(TextSize.entries[it]) },
                )

                SectionHeader(stringResource(R.string.settings_tts))
                ThreeChoice(
                    labels = TtsQualityChoices,
                    selected = ttsQualityIndex(vm),
                    onSelect = { vm.setTtsQuality(TtsQuality.entries[it]) },
                )

                SectionHeader(stringResource(R.string.settings_sync))
                // These flows are collected only inside the loaded branch, so nothing is collected
                // while the blueprint is null.
                val pending by vm.pendingCount.collectAsStateWithLifecycle()
                val isOnline by vm.connectivity.online.collectAsStateWithLifecycle()
                // This passes the State itself rather than its value, so the value is read inside
                // SyncControlBlock and not at this point.
                val forceSyncResult = vm.forceSyncResult.collectAsStateWithLifecycle()
                SyncControlBlock(
                    pendingCount = pending,
                    isOnline = isOnline,
                    forceSyncResult = forceSyncResult,
                )

                SectionHeader(stringResource(R.string.settings_help))
                Column(modifier = Modifier.fillMaxWidth()) {
                    TextButton(
                        onClick = { navigate(HelpReplayDestination) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SeniorBody(
                            text = stringResource(R.string.settings_help_replay),
                            kanji = false,
                            color = Accent,
                        )
                    }
                    Spacer(Modifier.size(12.dp))
                    TextButton(
                        onClick = { navigate(GuideDestination) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SeniorBody(
                            text = stringResource(R.string.settings_help_guide),
                            kanji = false,
                            color = Accent,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BlueprintShape(bp: Blueprint) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Every mode other than STRIP gets the single-capture label.
        SeniorBody(
            text = if (bp.captureMode == CaptureMode.STRIP)
                stringResource(R.string.capture_strip)
            else
                stringResource(R.string.capture_single),
        )
        // Only single-page capture shows page width and voice clips. In strip mode only the
        // capture-mode line appears.
        if (bp.captureMode == CaptureMode.SINGLE) {
            SeniorBody(
                text = pageWidthLabel(bp.cropPageWidthFraction),
                modifier = Modifier.padding(top = 4.dp),
            )
            SeniorBody(
                text = voiceClipsLabel(bp.voiceClipsEnabled),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun pageWidthLabel(fraction: Float): String = when {
    // Both bounds are inclusive: 0.27 is narrow, 0.4 is standard, and 0.6 is wide.
    fraction <= 0.27f -> stringResource(R.string.settings_page_width_narrow)
    fraction >= 0.6f -> stringResource(R.string.settings_page_width_wide)
    else -> stringResource(R.string.settings_page_width_standard)
}

@Composable
private fun voiceClipsLabel(enabled: Boolean): String = if (enabled)
    stringResource(R.string.settings_voice_clips_on)
else
    stringResource(R.string.settings_voice_clips_off)

/**
 * Position matters: the chosen index goes straight into TtsQuality.entries, so this list must keep
 * the same order and length as those entries.
 */
private val TtsQualityChoices = listOf("バランス", "高品質", "省データ")
