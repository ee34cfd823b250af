package app.aldebex.senior.settings

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.SeniorSteps
import app.aldebex.senior.ui.Tone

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
    val bp by vm.blueprint.collectAsStateWithLifecycle()
    SeniorScreen(stringResource(R.string.why_title), onBack = onBack) {
        // An empty list shows only the empty state, and the loop below then draws no cards.
        if (bp.why.isEmpty()) {
            EmptyState(stringResource(R.string.why_empty), SeniorIcons.info)
        }
        bp.why.forEach { r ->
            SeniorCard {
                Text(r.title, style = AldebexTheme.type.title, color = AldebexTheme.colors.text)
                Text(r.because, style = AldebexTheme.type.body, color = AldebexTheme.colors.textSecondary)
            }
        }
    }
}

@Composable
fun ExitScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This uses plain remember, not rememberSaveable, so the warning is dropped if this screen
    // leaves composition or the activity is recreated.
    var failed by remember { mutableStateOf(false) }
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
                    // NEW_TASK is needed because LocalContext may not be an Activity, and starting
                    // an activity from a plain Context without it throws.
                    val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The && short-circuits, so the generic settings intent is tried only if this
                    // start threw, and failed is true only when both starts fail.
                    context.startActivity(intent)
                }.isFailure &&
                    runCatching {
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isFailure
            },
            modifier = Modifier.fillMaxWidth(),
            icon = SeniorIcons.exit,
        )
        // Every tap reassigns failed, so a later tap where either intent opens hides this warning
        // again.
        if (failed) InfoBanner(stringResource(R.string.exit_unavailable), tone = Tone.WARN)
    }
}
