package app.aldebex.senior.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.SeniorScreen

// ─────────────────────────────────────────────────────────────────────────────
// نام و آدرس‌دهی
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun NameScreen(
    onBack: () -> Unit,
    vm: SettingsViewModel = LocalContainer.current.let { container ->
        viewModel(factory = viewModelFactory {
            initializer { createSavedStateHandle(); SettingsViewModel(container) }
        })
    },
) {
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    // Keyed on the stored value, so the draft survives rotation but resets whenever the saved name
    // changes underneath it.
    var name by rememberSaveable(bp.addressAs) { mutableStateOf(bp.addressAs) }
    var form by rememberSaveable(bp.addressForm) { mutableStateOf(bp.addressForm) }
    SeniorScreen(stringResource(R.string.name_title), onBack = onBack) {
        // Input is capped at 24 characters; a longer paste keeps only its first 24.
        BigTextField(name, { name = it.take(24) }, stringResource(R.string.onb_name_label))
        ChoiceRow(listOf(
            AddressForm.TO to stringResource(R.string.onb_form_to),
            AddressForm.SHOMA to stringResource(R.string.onb_form_shoma),
        ), form) { form = it }
        // Disabled for empty or whitespace-only names. The save call runs before leaving the
        // screen.
        BigButton(
            text = stringResource(R.string.save),
            onClick = { vm.name(name, form); onBack() },
            style = BigButtonStyle.SUCCESS, icon = AldebexIcons.check, modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
        )
    }
}

/**
 * Must be composable because stringResource only works inside composition.
 */
@Composable
fun authorText(bp: Blueprint): String = when (bp.author.kind) {
    BlueprintAuthorKind.SENIOR -> stringResource(R.string.history_by_senior)
    // A missing family name is formatted as an empty string rather than "null".
    BlueprintAuthorKind.FAMILY -> stringResource(R.string.history_by_family, bp.author.name.orEmpty())
    BlueprintAuthorKind.ENGINE -> stringResource(R.string.history_by_engine)
    BlueprintAuthorKind.ROLLBACK -> stringResource(R.string.history_by_rollback)
    BlueprintAuthorKind.SETUP_PACK -> stringResource(R.string.history_by_pack)
    BlueprintAuthorKind.POLICY -> stringResource(R.string.history_by_policy)
}
