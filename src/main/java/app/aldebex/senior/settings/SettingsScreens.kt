/*
 * Builds the settings area of the senior app and its subscreens: name, history, reasons, exit,
 * licences and a debug panel. Most screens obtain a SettingsViewModel and collect its blueprint
 * flow; the main screen reads the current Blueprint from that State to draw its choice rows,
 * switches and navigation rows. Each choice row passes the picked value to a callback built from
 * the view model. History lists stored blueprint versions and calls the view model to roll back.
 * The debug panel goes to the AppContainer directly and runs its suspending test actions in a
 * composition-scoped coroutine scope.
 */
package app.aldebex.senior.settings

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.WholeWordsText
import app.aldebex.designsystem.edition.DedicationBlock
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.blueprint.Labels
import app.aldebex.engine.blueprint.TypeScales
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.Layout
import app.aldebex.model.ThemeMode
import app.aldebex.senior.AppContainer
import app.aldebex.senior.BuildConfig
import app.aldebex.senior.R
import app.aldebex.senior.core.AppEdition
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.TtsEngine
import app.aldebex.senior.nav.AboutRoute
import app.aldebex.senior.nav.DebugRoute
import app.aldebex.senior.nav.ExitRoute
import app.aldebex.senior.nav.HistoryRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.nav.NameRoute
import app.aldebex.senior.nav.PermissionsRoute
import app.aldebex.senior.nav.WhyRoute
import app.aldebex.senior.nav.containerViewModel
import app.aldebex.senior.sync.SyncStatus
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The settings screen: its content is [SettingsContent]. [onRecalibrate] starts the setup
 * questions again.
 */
@Composable
fun SettingsScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    onRecalibrate: () -> Unit,
    vm: SettingsViewModel = containerViewModel { wiring, _ ->
        SettingsViewModel(wiring)
    },
) {
    // The blueprint is collected as a State and passed down unread, so it is read inside
    // SettingsContent rather than here.
    val bp = vm.blueprint.collectAsStateWithLifecycle()
    // The settings body is placed inside SeniorScreen's content, with the localized settings title
    // and the caller's back handler.
    SeniorScreen(title = stringResource(R.string.settings_title), onBack = onBack) {
        // The content receives the same view model, navigation callback and recalibration callback
        // that this screen was given.
        SettingsContent(bp, vm, navigate, onRecalibrate)
    }
}

// Content of the settings screen: text size, theme, layout, voice speed, SOS and navigation rows.
@Composable
private fun SettingsContent(
    bp: State<Blueprint>,
    vm: SettingsViewModel,
    navigate: (Any) -> Unit,
    onRecalibrate: () -> Unit,
) {
    // Reading the State through a delegate makes this composable re-run whenever a new Blueprint
    // is emitted.
    val p by bp
    SectionTitle(stringResource(R.string.settings_text_size))
    // Each offered scale is paired with a label made of a times sign and its decimal form, and
    // those labels are what the chips show.
    val scales = TypeScales.ALL.map { it to "×" + Labels.decimal(it) }
    // Snapping the stored scale to the nearest offered one means a stored value between two
    // options still highlights one chip.
    val sel = TypeScales.nearest(p.type.scale)
    // The scales are split into two rows: the first three here and the rest below. Each row gets
    // its own callback object, and both rows compare against the same selection.
    ChoiceRow(scales.take(3), sel, onSelect = TextScaleRef(vm))
    ChoiceRow(scales.drop(3), sel, onSelect = TextScaleRef2(vm))

    // Only two theme modes are offered, warm and contrast, and the chip for the stored p.theme is
    // marked.
    SectionTitle(stringResource(R.string.settings_theme))
    ChoiceRow(
        listOf(
            ThemeMode.WARM to stringResource(R.string.settings_theme_warm),
            ThemeMode.CONTRAST to stringResource(R.string.settings_theme_contrast),
        ),
        p.theme,
        onSelect = ThemeRef(vm),
    )

    SectionTitle(stringResource(R.string.settings_layout))
    // Every Layout entry is offered, labelled through Labels.layout, with the stored layout
    // selected.
    ChoiceRow(Layout.entries.map { it to Labels.layout(it) }, p.layout, onSelect = LayoutRef(vm))

    SectionTitle(stringResource(R.string.settings_voice_speed))
    val rates = listOf(
        0.75f to stringResource(R.string.settings_voice_slow),
        0.9f to stringResource(R.string.settings_voice_normal),
        1.05f to stringResource(R.string.settings_voice_fast),
    )
    // The offered rate closest to the current one is shown as selected.
    val selectedRate = listOf(0.75f, 0.9f, 1.05f).minByOrNull { abs(it - p.voice.rate) }
    // The setter receives the offered rate itself, so a stored rate between the choices is
    // replaced by one of the three values. Stacked: three in a row leave «معمولی» no room at large
    // text sizes.
    ChoiceRow(rates, selectedRate, vertical = true, onSelect = VoiceRateRef(vm))

    // The unwrapped Blueprint is passed, so the voice section shows the same snapshot as the rows
    // above.
    VoiceSettings(p, vm)

    SectionTitle(stringResource(R.string.settings_sos_sms))
    // The SMS location flag is kept as a State and read inside the card, so only the card reads
    // its value.
    val smsLocation = vm.sosSmsLocation.collectAsStateWithLifecycle()
    // smsLocationCard needs a ColumnScope receiver, which the SeniorCard content lambda provides.
    SeniorCard { smsLocationCard(vm, smsLocation) }

    Spacer(Modifier.height(8.dp))
    // The name row shows the stored form of address as its subtitle only when it is not blank;
    // otherwise it has no subtitle.
    BigListItem(
        stringResource(R.string.settings_name),
        onClick = { navigate(NameRoute) },
        subtitle = p.addressAs.takeIf { it.isNotBlank() },
        icon = AldebexIcons.user,
    )
    BigListItem(
        stringResource(R.string.settings_recalibrate),
        onClick = onRecalibrate,
        subtitle = stringResource(R.string.settings_recalibrate_sub),
        icon = AldebexIcons.heart,
    )
    BigListItem(
        stringResource(R.string.settings_history),
        onClick = { navigate(HistoryRoute) },
        subtitle = stringResource(R.string.settings_history_sub),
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
        subtitle = stringResource(R.string.settings_about_sub),
        icon = SeniorIcons.info,
    )
    BigListItem(
        stringResource(R.string.settings_exit),
        onClick = { navigate(ExitRoute) },
        subtitle = stringResource(R.string.settings_exit_sub),
        icon = SeniorIcons.exit,
    )
    // The debug entry exists only in debug builds, so release users cannot reach DebugRoute from
    // here.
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

/**
 * Reading .value inside a composable call subscribes that composable to changes of the flag.
 */
private fun smsLocationOn(smsLocation: State<Boolean>): Boolean = smsLocation.value

@Composable
private fun ColumnScope.smsLocationCard(vm: SettingsViewModel, smsLocation: State<Boolean>) {
  // SMS location switch, followed by a caption for its current state.
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(
      stringResource(R.string.settings_sos_sms_location),
      style = AldebexTheme.type.body,
      color = AldebexTheme.colors.text,
      modifier = Modifier.weight(1f),
    )
    // The switch and the caption below both read the same State, so the caption always matches the
    // switch position.
    Switch(
      checked = smsLocationOn(smsLocation),
      onCheckedChange = SosSmsLocationRef(vm),
      colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
    )
  }
  // The caption string is chosen from the current flag: the on text while sharing is enabled, the
  // off text otherwise.
  Text(
    stringResource(
      if (smsLocationOn(smsLocation)) R.string.settings_sos_sms_location_on
      else R.string.settings_sos_sms_location_off,
    ),
    style = AldebexTheme.type.caption,
    color = AldebexTheme.colors.textSecondary,
  )
}

/**
 * This is a card with a titled switch and a caption. The caller owns the checked value and must
 * feed the new value back through its own state; the switch does not store it.
 */
@Composable
private fun SwitchCard(title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  SeniorCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        title,
        style = AldebexTheme.type.body,
        color = AldebexTheme.colors.text,
        modifier = Modifier.weight(1f),
      )
      // The switch carries its title, so a screen reader names what it turns on and off.
      Switch(
        checked = checked,
        onCheckedChange = onChange,
        modifier = Modifier.semantics { contentDescription = title },
        colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
      )
    }
    // The body text is shown under the row at caption size and is not read from the checked value
    // here, so callers pass an on or off text themselves.
    Text(body, style = AldebexTheme.type.caption, color = AldebexTheme.colors.textSecondary)
  }
}

@Composable
private fun VoiceSettings(bp: Blueprint, vm: SettingsViewModel) {
    // This section heads the voice options, which all read from the Blueprint's voice settings.
    SectionTitle(stringResource(R.string.voice_section))
    // The voice-first caption switches between the on and off texts according to
    // bp.voice.voiceFirst.
    SwitchCard(
        title = stringResource(R.string.voice_first),
        body = stringResource(if (bp.voice.voiceFirst) R.string.voice_first_on else R.string.voice_first_off),
        checked = bp.voice.voiceFirst,
        onChange = { vm.voiceFirst(it) },
    )
    // The auto-read switch appears only while voice-first is on. Turning voice-first off hides it
    // but does not change the stored autoRead value.
    if (bp.voice.voiceFirst) {
        SwitchCard(
            title = stringResource(R.string.voice_auto_read),
            body = stringResource(R.string.voice_auto_read_body),
            checked = bp.voice.autoRead,
            onChange = { vm.autoRead(it) },
        )
    }
    // The volume boost switch is always shown, whatever the voice-first state is.
    SwitchCard(
        title = stringResource(R.string.voice_boost),
        body = stringResource(R.string.voice_boost_body),
        checked = bp.voice.volumeBoost,
        onChange = { vm.volumeBoost(it) },
    )

    // These four flows are collected separately, so each one updates its part of the engine card
    // on its own.
    val voiceAvailable by vm.voiceAvailable.collectAsStateWithLifecycle()
    val engine by vm.engine.collectAsStateWithLifecycle()
    val voiceSource by vm.voiceSource.collectAsStateWithLifecycle()
    val voiceHealth by vm.health.collectAsStateWithLifecycle()
    SeniorCard {
        // This is the heading of the engine card, followed by the source choice, the health line,
        // the engine in use and the other engines.
        Text(stringResource(R.string.voice_engine), style = AldebexTheme.type.body, color = AldebexTheme.colors.text)
        val sources = listOf(
            "auto" to stringResource(R.string.voice_source_server),
            "phone" to stringResource(R.string.voice_source_phone),
        )
        // The source choice is matched by string equality against the collected voiceSource, with
        // "auto" labelled as the server option and "phone" as the phone option.
        ChoiceRow(sources, voiceSource, onSelect = VoiceSourceRef(vm))
        // The health line is shown only when it holds text.
        if (voiceHealth.speakingLine.isNotBlank()) {
            Text(voiceHealth.speakingLine, style = AldebexTheme.type.caption, color = AldebexTheme.colors.textSecondary)
        }
        Text(
            if (voiceAvailable && engine != null) {
                stringResource(R.string.voice_engine_in_use, engine!!.label)
            } else {
                stringResource(R.string.voice_engine_none)
            },
            style = AldebexTheme.type.caption,
            color = AldebexTheme.colors.textSecondary,
        )
        // Engine list is re-read only when the active engine or availability changes;
        // the engine in use is left out.
        val others = remember(engine, voiceAvailable) { vm.engines() }
        // With no active engine, engine?.packageName is null, so every engine with a package name
        // stays listed.
        others.filter { it.packageName != engine?.packageName }.forEach { e ->
            val tag = if (e.persian) e.label else "${e.label} · ${stringResource(R.string.voice_engine_no_fa)}"
            // Each remaining engine becomes a full-width secondary button that hands its package
            // name to the view model.
            BigButton(
                text = tag,
                onClick = { selectEngine(vm, e) },
                style = BigButtonStyle.SECONDARY,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The server help switch reads its own flow rather than the Blueprint, and its caption follows
    // that value.
    val serverHelpOn by vm.serverHelp.collectAsStateWithLifecycle()
    SwitchCard(
        title = stringResource(R.string.voice_server_help),
        body = stringResource(if (serverHelpOn) R.string.voice_server_help_on else R.string.voice_server_help_off),
        checked = serverHelpOn,
        onChange = { vm.serverHelp(it) },
    )
    // A fixed privacy note about the microphone closes the voice section.
    Text(
        stringResource(R.string.voice_privacy_mic),
        style = AldebexTheme.type.caption,
        color = AldebexTheme.colors.textSecondary,
    )
}

/** Speaks with [engine] from now on; the view model says a test line with it. */
private fun selectEngine(vm: SettingsViewModel, engine: TtsEngine) = vm.chooseEngine(engine.packageName)

// The About screen lists the bundled third-party components and shows the licence
// text of the one the user opens, read from the app's assets.
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is captured here so the click path below can open assets.
    val context = LocalContext.current
    // The list of components is taken once per composition and is not rebuilt on recomposition.
    val items = remember { ThirdParty.ALL }
    // A single nullable file name means at most one licence is open. Opening another replaces it,
    // and the one opened before turns back into its button.
    var open by remember { mutableStateOf<String?>(null) }
    SeniorScreen(title = stringResource(R.string.about_title), onBack = onBack) {
        BodyText(text = stringResource(R.string.about_body))
        items.forEach { p ->
            SeniorCard {
                // Each card shows the component name and a one-line description, followed by
                // either its licence text or a button to open it.
                WholeWordsText(p.name, AldebexTheme.type.title, AldebexTheme.colors.text)
                Text(p.line, color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.caption)
                // The match is by asset file name, so two entries sharing a file would open
                // together.
                if (open == p.file) {
                    // An unreadable licence asset shows as empty text.
                    val text = remember(p.file) {
                        // Any failure to open or read the asset, such as a missing file, becomes
                        // an empty string instead of an exception.
                        runCatching {
                            // The path is licenses/ followed by the entry's file name, under the
                            // app's assets.
                            context.assets.open("licenses/${p.file}").bufferedReader().readText()
                        }.getOrDefault("")
                    }
                    // The licences are English: laid out by their own letters, left to right.
                    Text(text, color = AldebexTheme.colors.text, style = AldebexTheme.type.caption.copy(textDirection = TextDirection.Content))
                } else {
                    // The button label is the licence name, and tapping it makes this entry the
                    // open one.
                    BigButton(
                        text = p.licence,
                        onClick = { open = p.file },
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SECONDARY,
                    )
                }
            }
        }
        // The same version line as on the settings screen is repeated at the end of the list.
        Text(
            stringResource(R.string.settings_version, PersianDigits.toPersian("0.1.0")),
            color = AldebexTheme.colors.textSecondary,
            style = AldebexTheme.type.caption,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// نام و آدرس‌دهی
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun NameScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = LocalContainer.current.let { container ->
        viewModel(factory = viewModelFactory {
            // The view model is built from the current LocalContainer.
            initializer { createSavedStateHandle(); SettingsViewModel(container) }
        })
    },
) {
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    // Keying on the stored value resets the edit field whenever the stored name changes, while
    // typed text survives configuration changes until then.
    var name by rememberSaveable(bp.addressAs) { mutableStateOf(bp.addressAs) }
    // The address form follows the same rule: it is local until saved and reset when the stored
    // form changes.
    var form by rememberSaveable(bp.addressForm) { mutableStateOf(bp.addressForm) }
    SeniorScreen(stringResource(R.string.name_title), onBack = onBack) {
        // Input is cut to its first 24 characters, so pasting 30 characters keeps only 24.
        BigTextField(name, { name = it.take(24) }, stringResource(R.string.onb_name_label))
        // The choice between the two address forms only updates the local form and is saved with
        // the name.
        ChoiceRow(listOf(
            AddressForm.TO to stringResource(R.string.onb_form_to),
            AddressForm.SHOMA to stringResource(R.string.onb_form_shoma),
        ), form) { form = it }
        // Save is disabled for blank or whitespace-only names. It writes the name and form through
        // vm.name, then leaves the screen at once.
        BigButton(
            text = stringResource(R.string.save),
            onClick = { vm.name(name, form); onBack() },
            style = BigButtonStyle.SUCCESS, icon = AldebexIcons.check, modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
        )
    }
}

@Composable
fun authorText(bp: Blueprint): String = when (bp.author.kind) {
    // Each author kind maps to its own history string, and the when covers all six kinds.
    BlueprintAuthorKind.SENIOR -> stringResource(R.string.history_by_senior)
    // A family author with no name is formatted with an empty string in its place.
    BlueprintAuthorKind.FAMILY -> stringResource(R.string.history_by_family, bp.author.name.orEmpty())
    BlueprintAuthorKind.ENGINE -> stringResource(R.string.history_by_engine)
    BlueprintAuthorKind.ROLLBACK -> stringResource(R.string.history_by_rollback)
    BlueprintAuthorKind.SETUP_PACK -> stringResource(R.string.history_by_pack)
    BlueprintAuthorKind.POLICY -> stringResource(R.string.history_by_policy)
}

@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = LocalContainer.current.let { container ->
        viewModel {
            // A saved-state handle is created inside the initializer before the view model is
            // built from the container.
            createSavedStateHandle()
            SettingsViewModel(container)
        }
    },
) {
    // The history list is expected newest first: index 0 is marked current, and only later entries
    // get a restore button.
    val history by vm.history.collectAsStateWithLifecycle()
    // The restored flag survives configuration changes. Once set, its banner stays until the
    // screen is left.
    var restored by rememberSaveable { mutableStateOf(false) }
    SeniorScreen(title = stringResource(R.string.history_title), onBack = onBack) {
        // Undo needs a previous version to go back to, so it is shown only with at least two
        // entries.
        if (history.size >= 2) {
            // The undo button calls the view model's rollback to the previous version and sets the
            // restored flag.
            BigButton(
                text = stringResource(R.string.history_undo),
                onClick = {
                    vm.rollbackPrevious()
                    restored = true
                },
                modifier = Modifier.fillMaxWidth(),
                icon = SeniorIcons.history,
            )
        }
        // The banner follows a restore from either the undo button or a per-entry restore button.
        if (restored) {
            InfoBanner(stringResource(R.string.history_restored), tone = Tone.OK)
        }

        // With an empty history the loop below draws nothing, so only the empty state shows.
        if (history.isEmpty()) {
            EmptyState(stringResource(R.string.history_empty), SeniorIcons.history)
        }
        history.forEachIndexed { index, item ->
            SeniorCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The version number is shown in Persian digits and takes the remaining row
                    // width next to the chip.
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
                // The epoch-millisecond timestamp is converted to local time in the device's
                // current zone, so the same entry can show a different day after a zone change.
                val created = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(item.createdAt),
                    ZoneId.systemDefault(),
                )
                // The caption joins the author text, a Persian day and month, and a clock time,
                // separated by dots.
                Text(
                    text = "${authorText(item)} · ${PersianCalendarNames.dayMonth(created.toLocalDate())} · ${PersianTime.clock(created.toLocalTime())}",
                    style = AldebexTheme.type.caption,
                    color = AldebexTheme.colors.textSecondary,
                )
                // The summary lists the layout, theme and text scale the entry stored, in the same
                // scale notation as the settings chips.
                Text(
                    text = listOf(
                        Labels.layout(item.layout),
                        Labels.theme(item.theme),
                        "×" + Labels.decimal(item.type.scale),
                    ).joinToString(" · "),
                    style = AldebexTheme.type.body,
                    color = AldebexTheme.colors.text,
                )
                // The current entry gets no restore button. Any other entry rolls back to its own
                // version number.
                if (index > 0) {
                    // Restoring sets the same restored flag as undo, so both actions show the same
                    // banner.
                    BigButton(
                        text = stringResource(R.string.history_restore),
                        onClick = {
                            vm.rollbackTo(item.version)
                            restored = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SECONDARY,
                        icon = SeniorIcons.history,
                    )
                }
            }
        }
    }
}

/** Settings subscreens. */
@Composable
fun WhyScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = LocalContainer.current.let { container ->
        viewModel {
            createSavedStateHandle()
            SettingsViewModel(container)
        }
    },
) {
    // The reasons come from the current Blueprint and update when it does.
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    SeniorScreen(stringResource(R.string.why_title), onBack = onBack) {
        // With no reasons an empty state is shown, and the loop below adds nothing.
        if (bp.why.isEmpty()) {
            EmptyState(stringResource(R.string.why_empty), SeniorIcons.info)
        }
        bp.why.forEach { r ->
            SeniorCard {
                // Each reason is a card with its title above its explanation.
                Text(r.title, style = AldebexTheme.type.title, color = AldebexTheme.colors.text)
                Text(r.because, style = AldebexTheme.type.body, color = AldebexTheme.colors.textSecondary)
            }
        }
    }
}

@Composable
fun ExitScreen(onBack: () -> Unit) {
    // An application-independent context is not needed: the LocalContext is used to start the
    // settings activities.
    val context = LocalContext.current
    // The failure flag uses plain remember, so it resets after a configuration change.
    var failed by remember { mutableStateOf(false) }
    SeniorScreen(stringResource(R.string.exit_title), onBack = onBack) {
        BodyText(stringResource(R.string.exit_body))
        // Step by step, never one magic button.
        SeniorCard(content = ComposableSingletons.`lambda-1`)
        // Opens HOME_SETTINGS (the default apps); when that does not open, the general settings;
        // when neither opens, the failure is shown.
        BigButton(
            stringResource(R.string.exit_open),
            onClick = {
                failed = runCatching {
                    // The new-task flag is added, so both starts carry it whatever kind of context
                    // LocalContext gives.
                    val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the start throws, for example because no activity handles the action,
                    // runCatching reports a failure and the general settings are tried next.
                    context.startActivity(intent)
                }.isFailure &&
                    runCatching {
                        // Because && short-circuits, this second start runs only after the first
                        // failed. If it succeeds, failed becomes false.
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isFailure
            },
            modifier = Modifier.fillMaxWidth(),
            icon = SeniorIcons.exit,
        )
        // The warning banner appears only after both starts have failed.
        if (failed) InfoBanner(stringResource(R.string.exit_unavailable), tone = Tone.WARN)
    }
}

/** Debug builds only: the server address, sync state and test actions ([DebugPanel]). */
@Composable
fun DebugScreen(onBack: () -> Unit) {
    val c = LocalContainer.current
    // The stored settings are null until the first emission, so the URL below starts from the
    // address in use.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    // The sync status is passed on as a State and read inside the panel.
    val status = c.sync.status.collectAsStateWithLifecycle()
    // The outbox pending count shows 0 until the first value arrives.
    val pending = c.outbox.pending.collectAsStateWithLifecycle(initialValue = 0)
    // Falls back to the address in use when no debug override is stored.
    val url = rememberSaveable(settings?.debugBaseUrl) {
        // When settings load and their override differs from null, the key changes and the field
        // is re-seeded with the stored override, replacing anything typed.
        mutableStateOf(settings?.debugBaseUrl ?: c.baseUrl.baseUrl())
    }
    // The saved flag uses plain remember, so the saved banner disappears after a configuration
    // change.
    val saved = remember { mutableStateOf(false) }
    // The scope is cancelled when this screen leaves composition, which also cancels any save,
    // sync or seeding still running.
    val scope = rememberCoroutineScope()
    SeniorScreen(stringResource(R.string.settings_debug), onBack) {
        // The panel receives the raw states, so it reads and writes url and saved directly.
        DebugPanel(url, scope, c, saved, status, pending)
    }
}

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
    // Any edit clears the saved flag, so the banner never claims that unsaved text has been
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
    // The save runs in the composition scope and does not block the click.
    BigButton(
        text = stringResource(R.string.save),
        onClick = {
            scope.launch {
                // saveDebugUrl sets saved only after both writes, so if one throws, the saved
                // banner stays hidden.
                saveDebugUrl(container, url, saved)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        icon = AldebexIcons.check,
    )
    // The saved banner appears only after a save has finished and until the next edit.
    if (saved.value) {
        InfoBanner(
            text = stringResource(R.string.settings_saved),
            tone = Tone.OK,
        )
    }
    // A lastSuccessAt of 0 means no successful sync, which is shown as "never". Any positive value
    // is shown relative to the container clock's current time and zone.
    val statusText = if (status.value.lastSuccessAt > 0L) {
        PersianTime.relative(status.value.lastSuccessAt, container.clock.now(), container.clock.zone())
    } else {
        stringResource(R.string.settings_debug_never)
    }
    // The status line combines that time text with the pending outbox count in Persian digits.
    Text(
        text = stringResource(
            R.string.settings_debug_status,
            statusText,
            PersianDigits.toPersian(pending.value),
        ),
        style = AldebexTheme.type.caption,
        color = AldebexTheme.colors.textSecondary,
    )
    // Sync is started in the composition scope through enableCircleAndRunSync.
    BigButton(
        text = stringResource(R.string.settings_debug_sync),
        onClick = { scope.launch { enableCircleAndRunSync(container) } },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        icon = SeniorIcons.refresh,
    )
    BigButton(
        text = stringResource(R.string.settings_debug_demo),
        onClick = {
            scope.launch {
                // The toast is shown only after seedDemoData returns. If it throws, the coroutine
                // ends before the toast.
                seedDemoData(container)
                // The toast uses the application context from the container, not the composition's
                // context.
                Toast.makeText(
                    container.app,
                    container.app.getString(R.string.settings_debug_demo_done),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        icon = AldebexIcons.users,
    )
    // The alarm test follows the same order: addTestReminder first, then its confirmation toast.
    BigButton(
        text = stringResource(R.string.settings_debug_alarm),
        onClick = {
            scope.launch {
                // addTestReminder is awaited, so the confirmation toast comes only after it
                // returns.
                addTestReminder(container)
                Toast.makeText(
                    container.app,
                    container.app.getString(R.string.settings_debug_alarm_done),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        icon = SeniorIcons.bell,
    )
    // Ringing runs directly on the click, without a coroutine. Each press gets a new id with a
    // debug- prefix, so repeated rings never share an id.
    BigButton(
        text = stringResource(R.string.settings_debug_ring),
        onClick = {
            container.ringer.ring(
                "debug-${Ids.new()}",
                container.app.getString(R.string.app_name),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        icon = SeniorIcons.phone,
    )
    // The crash takes two steps: the first tap only swaps the button for a confirmation sheet.
    var confirmCrash by remember { mutableStateOf(false) }
    // While confirmation is pending, the sheet replaces the danger button.
    if (confirmCrash) {
        // Confirming throws an IllegalStateException from the click handler. Cancelling clears the
        // flag and brings the button back.
        ConfirmSheet(
            question = stringResource(R.string.settings_debug_crash),
            onConfirm = { throw IllegalStateException("Safe-home test crash (debug)") },
            onCancel = { confirmCrash = false },
        )
    } else {
        // The danger button only sets the flag that shows the sheet; it never throws itself.
        BigButton(
            text = stringResource(R.string.settings_debug_crash),
            onClick = { confirmCrash = true },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.DANGER,
        )
    }
}
