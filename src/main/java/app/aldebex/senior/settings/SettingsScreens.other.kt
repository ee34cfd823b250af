// Written for another product (kanji, ActivityHistoryDestination, TtsQuality, capture modes,
// MessageUsage, Japanese, Spanish text and string ids this app's R lacks) and kept out of the
// build: SettingsScreens.kt's first body, SettingsScreens.2.kt's SMS location card and
// SettingsScreens.9.kt's ExitScreen with Spanish steps, each unchanged. This app's own copies of
// these screens are in SettingsScreens.kt.
package app.aldebex.senior.settings

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import app.aldebex.senior.R
import app.aldebex.senior.nav.containerViewModel
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.SeniorSteps
import app.aldebex.senior.ui.Tone

@Composable
fun SettingsScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    onRecalibrate: () -> Unit,
    vm: SettingsViewModel = containerViewModel { wiring ->
        SettingsViewModel(wiring)
    },
) {
    // The blueprint flow reads null until the configuration is loaded, so the screen shows only
    // the loading text until then; collection follows the lifecycle and pauses while the screen is
    // not at least started.
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    SeniorScreen(title = stringResource(R.string.settings_title), onBack = onBack) {
        // Binding the delegated value to b lets the else branch smart-cast it to non-null, which a
        // delegated property cannot be.
        when (val b = bp) {
            null -> SeniorBody(stringResource(R.string.settings_loading))
            else -> {
                // The first section summarises the capture setup from the blueprint and offers
                // recalibration, which leaves the screen through the onRecalibrate callback and
                // not through navigate.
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
                // A label's position is the index passed to onSelect, which takes TextSize.entries
                // at that position, so the medium, large and huge labels must follow the enum's
                // declaration order.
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
                // Same index scheme as text size: the third label selects TtsQuality.entries[2],
                // so the fixed label list and the enum must have the same order and length.
                ThreeChoice(
                    labels = TtsQualityChoices,
                    selected = ttsQualityIndex(vm),
                    onSelect = { vm.setTtsQuality(TtsQuality.entries[it]) },
                )

                SectionHeader(stringResource(R.string.settings_sync))
                // Pending count and online state are unwrapped here, while forceSyncResult stays a
                // State object and is passed whole, so SyncControlBlock reads its current value
                // itself.
                val pending by vm.pendingCount.collectAsStateWithLifecycle()
                val isOnline by vm.connectivity.online.collectAsStateWithLifecycle()
                val forceSyncResult = vm.forceSyncResult.collectAsStateWithLifecycle()
                SyncControlBlock(
                    pendingCount = pending,
                    isOnline = isOnline,
                    forceSyncResult = forceSyncResult,
                )

                SectionHeader(stringResource(R.string.settings_help))
                // Both help entries only navigate; the screens they open are chosen by the
                // destination objects passed to navigate.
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
        // Any capture mode other than STRIP gets the single-capture label, but the extra detail
        // lines below appear only for SINGLE itself.
        SeniorBody(
            text = if (bp.captureMode == CaptureMode.STRIP)
                stringResource(R.string.capture_strip)
            else
                stringResource(R.string.capture_single),
        )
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
    // Both bounds are inclusive: 0.27 reads narrow and 0.6 reads wide, while 0.3 or 0.5 falls
    // through to standard.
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
 * Fixed labels that are not string resources, so they do not follow the device language; they are
 * matched to TtsQuality entries by position.
 */
private val TtsQualityChoices = listOf("バランス", "高品質", "省データ")

// ---- From SettingsScreens.2.kt ----

@Composable
private fun ColumnScope.smsLocationCard(
    vm: SettingsViewModel,
    smsPref: app.aldebex.model.MessageUsage,
) {
    // Fine location is checked on each composition of the card; nothing here recomposes it when
    // the grant changes elsewhere, so the shown state refreshes only when the card is recomposed
    // for another reason.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val hasFine = androidx.core.content.ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    Text(
        stringResource(R.string.settings_sos_sms_desc),
        color = AldebexTheme.colors.textSecondary,
        style = AldebexTheme.type.caption,
    )
    Spacer(Modifier.height(6.dp))
    // Whether the SOS SMS fallback may carry the handset's position.
    Text(
        stringResource(
            if (hasFine) R.string.settings_sos_sms_location_on
            else R.string.settings_sos_sms_location_off,
        ),
        color = AldebexTheme.colors.textPrimary,
        style = AldebexTheme.type.body,
        fontWeight = FontWeight.Bold,
    )
    Text(
        stringResource(R.string.settings_sos_sms_location_desc),
        color = AldebexTheme.colors.textSecondary,
        style = AldebexTheme.type.caption,
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
    // The three choices cover the MessageUsage values used here; the one equal to the current
    // preference is shown selected, and a tap hands the new value to the view model, which owns
    // the stored setting.
    app.aldebex.senior.ui.PrimaryChoice(
        text = stringResource(R.string.settings_sos_sms_always),
        onClick = { vm.sosSmsLocation(app.aldebex.model.MessageUsage.LOCATION_AUTO) },
        selected = smsPref == app.aldebex.model.MessageUsage.LOCATION_AUTO,
    )
    app.aldebex.senior.ui.PrimaryChoice(
        text = stringResource(R.string.settings_sos_sms_ask),
        onClick = { vm.sosSmsLocation(app.aldebex.model.MessageUsage.LOCATION_THEN_ASK) },
        selected = smsPref == app.aldebex.model.MessageUsage.LOCATION_THEN_ASK,
    )
    app.aldebex.senior.ui.PrimaryChoice(
        text = stringResource(R.string.settings_sos_sms_never),
        onClick = { vm.sosSmsLocation(app.aldebex.model.MessageUsage.NEVER_LOCATION) },
        selected = smsPref == app.aldebex.model.MessageUsage.NEVER_LOCATION,
    )
    // The cancel action is offered only while fine location is granted, the same condition that
    // switches the status line above to its on text.
    if (hasFine) {
        OutlinedButton(
            onClick = {
                vm.revokeJustHimLocation()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = stringResource(R.string.settings_sos_sms_location_cancel_action),
                style = AldebexTheme.type.body,
            )
        }
    }
}

// ---- From SettingsScreens.9.kt ----

@Composable
fun ExitScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the failure flag across recompositions but not across a configuration change,
    // so after a rotation the warning is gone until the next failed tap.
    var failed by remember { mutableStateOf(false) }
    // The steps and the warning banner share one scrolling screen whose back action is the
    // caller's onBack.
    SeniorScreen(stringResource(R.string.exit_title), onBack = onBack) {
        BodyText(stringResource(R.string.exit_body))
        // Paso a paso — nunca un único botón mágico.
        SeniorCard {
            SeniorSteps(
                listOf(
                    "Abre Ajustes.",
                    "Elige Aplicaciones predeterminadas (o \"Elegir Inicio\").",
                    "Selecciona un lanzador distinto a \"Aldebex Senior\" y confirma.",
                ),
            )
        }
        // Abre HOME_SETTINGS ("Aplicaciones predeterminadas"); si no abre,
        // caemos a los ajustes genéricos. Si tampoco abren, el fallo se declara.
        BigButton(
            stringResource(R.string.exit_open),
            onClick = {
                failed = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's
                    // context is not an Activity; runCatching turns a missing settings screen, or
                    // any other exception thrown by startActivity, into a failure instead of a
                    // crash.
                    val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }.isFailure &&
                    runCatching {
                        // Tried only when the first launch threw, because && skips its right side
                        // once the left is false; failed ends true only if both launches throw,
                        // and a later tap whose first launch succeeds sets it back to false.
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isFailure
            },
            modifier = Modifier.fillMaxWidth(),
            icon = SeniorIcons.exit,
        )
        // Shown only after a tap where neither settings screen could be opened, so the written
        // steps above remain the way out of the launcher.
        if (failed) InfoBanner(stringResource(R.string.exit_unavailable), tone = Tone.WARN)
    }
}
