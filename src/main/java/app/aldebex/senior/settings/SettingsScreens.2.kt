package app.aldebex.senior.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.edition.DedicationBlock
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.blueprint.Labels
import app.aldebex.engine.blueprint.TypeScales
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import app.aldebex.senior.BuildConfig
import app.aldebex.senior.R
import app.aldebex.senior.core.AppEdition
import app.aldebex.senior.nav.AboutRoute
import app.aldebex.senior.nav.DebugRoute
import app.aldebex.senior.nav.ExitRoute
import app.aldebex.senior.nav.HistoryRoute
import app.aldebex.senior.nav.NameRoute
import app.aldebex.senior.nav.PermissionsRoute
import app.aldebex.senior.nav.WhyRoute
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import kotlin.math.abs

// Content of the settings screen: text size, theme, layout, voice speed, SOS and navigation rows.
@Composable
private fun SettingsContent(
    bp: State<Blueprint>,
    vm: SettingsViewModel,
    navigate: (Any) -> Unit,
    onRecalibrate: () -> Unit,
) {
    val p by bp
    SectionTitle(stringResource(R.string.settings_text_size))
    // Scales are paired with labels of the form "×" plus the decimal text, so a scale of 1.2 would
    // read "×1.2"; order follows TypeScales.ALL.
    val scales = TypeScales.ALL.map { it to "×" + Labels.decimal(it) }
    // Snapping to the nearest offered scale keeps one choice highlighted even when the stored
    // scale is not exactly one of them.
    val sel = TypeScales.nearest(p.type.scale)
    // The scales are split across two rows, the first three and then the rest; both rows share the
    // same selection and callback.
    ChoiceRow(scales.take(3), sel) { vm.textScale(it) }
    ChoiceRow(scales.drop(3), sel) { vm.textScale(it) }

    SectionTitle(stringResource(R.string.settings_theme))
    ChoiceRow(
        listOf(
            ThemeMode.WARM to stringResource(R.string.settings_theme_warm),
            ThemeMode.CONTRAST to stringResource(R.string.settings_theme_contrast),
        ),
        p.theme,
    ) { vm.theme(it) }

    SectionTitle(stringResource(R.string.settings_layout))
    ChoiceRow(Layout.entries.map { it to Labels.layout(it) }, p.layout) { vm.layout(it) }

    SectionTitle(stringResource(R.string.settings_voice_speed))
    val rates = listOf(
        0.75f to stringResource(R.string.settings_voice_slow),
        0.9f to stringResource(R.string.settings_voice_normal),
        1.05f to stringResource(R.string.settings_voice_fast),
    )
    // The offered rate closest to the current one is shown as selected.
    val selectedRate = listOf(0.75f, 0.9f, 1.05f).minByOrNull { abs(it - p.voice.rate) }
    // The setter receives the offered rate itself, so a stored rate between the choices is
    // replaced by one of the three values.
    ChoiceRow(rates, selectedRate, vm::voiceRate)

    VoiceSettings(p, vm)

    SectionTitle(stringResource(R.string.settings_sos_sms))
    // Collection pauses while the lifecycle is below STARTED, so the card shows the latest value
    // again on return.
    val smsLocation by vm.sosSmsLocation.collectAsStateWithLifecycle()
    SeniorCard { smsLocationCard(vm, smsLocation) }

    Spacer(Modifier.height(8.dp))
    // A blank name passes null as the detail rather than an empty string.
    BigListItem(
        stringResource(R.string.settings_name),
        onClick = { navigate(NameRoute) },
        detail = p.addressAs.takeIf { it.isNotBlank() },
        icon = AldebexIcons.user,
    )
    // Recalibration goes through the caller's callback instead of navigate.
    BigListItem(
        stringResource(R.string.settings_recalibrate),
        onClick = onRecalibrate,
        detail = stringResource(R.string.settings_recalibrate_sub),
        icon = AldebexIcons.heart,
    )
    BigListItem(
        stringResource(R.string.settings_history),
        onClick = { navigate(HistoryRoute) },
        detail = stringResource(R.string.settings_history_sub),
        icon = SeniorIcons.history,
    )
    BigListItem(
        stringResource(R.string.settings_why),
        onClick = { navigate(WhyRoute) },
        icon = SeniorIcons.info,
    )
    BigListItem(
        stringResource(R.string.settings_setup_health),
        onClick = { navigate(PermissionsRoute()) },
        icon = AldebexIcons.shield,
    )
    BigListItem(
        stringResource(R.string.settings_about),
        onClick = { navigate(AboutRoute) },
        detail = stringResource(R.string.settings_about_sub),
        icon = SeniorIcons.info,
    )
    BigListItem(
        stringResource(R.string.settings_exit),
        onClick = { navigate(ExitRoute) },
        detail = stringResource(R.string.settings_exit_sub),
        icon = SeniorIcons.exit,
    )
    // The debug row exists only in debug builds; release builds never offer DebugRoute.
    if (BuildConfig.DEBUG) {
        BigListItem(
            stringResource(R.string.settings_debug),
            onClick = { navigate(DebugRoute) },
            icon = SeniorIcons.settings,
        )
    }

    // On-screen version, in Persian digits.
    Text(
        text = stringResource(
            R.string.settings_version,
            PersianDigits.toPersian("0.1.0"),
        ),
        color = AldebexTheme.colors.textSecondary,
        style = AldebexTheme.type.caption,
    )

    // On edition builds, shows the dedication; renders nothing on the generic build.
    AppEdition.current?.let { edition ->
        DedicationBlock(
            edition,
            Modifier.fillMaxWidth(),
            72.dp,
            AldebexTheme.type.caption,
            AldebexTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun ColumnScope.smsLocationCard(
    vm: SettingsViewModel,
    smsPref: app.aldebex.model.MessageUsage,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Checked on every composition rather than held in state, so a grant or revoke made elsewhere
    // shows only once this card recomposes.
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
    // The three choices map one-to-one onto MessageUsage values; at most one is shown selected,
    // the one equal to the collected preference.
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
    // The revoke action appears only while fine location is granted, matching the "on" status text
    // above.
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
