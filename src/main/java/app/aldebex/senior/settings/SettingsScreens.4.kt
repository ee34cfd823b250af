package app.aldebex.senior.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Blueprint
import app.aldebex.senior.R
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard

@Composable
private fun VoiceSettings(bp: Blueprint, vm: SettingsViewModel) {
    SectionTitle(stringResource(R.string.voice_section))
    SwitchCard(
        title = stringResource(R.string.voice_first),
        body = stringResource(if (bp.voice.voiceFirst) R.string.voice_first_on else R.string.voice_first_off),
        checked = bp.voice.voiceFirst,
        onChange = { vm.voiceFirst(it) },
    )
    // The auto-read switch appears only while voice-first is on; hiding it does not change its
    // stored value.
    if (bp.voice.voiceFirst) {
        SwitchCard(
            title = stringResource(R.string.voice_auto_read),
            body = stringResource(R.string.voice_auto_read_body),
            checked = bp.voice.autoRead,
            onChange = { vm.autoRead(it) },
        )
    }
    SwitchCard(
        title = stringResource(R.string.voice_boost),
        body = stringResource(R.string.voice_boost_body),
        checked = bp.voice.volumeBoost,
        onChange = { vm.volumeBoost(it) },
    )

    // Collection pauses while the screen's lifecycle is below STARTED.
    val voiceAvailable by vm.voiceAvailable.collectAsStateWithLifecycle()
    val engine by vm.engine.collectAsStateWithLifecycle()
    val voiceSource by vm.voiceSource.collectAsStateWithLifecycle()
    val voiceHealth by vm.health.collectAsStateWithLifecycle()
    SeniorCard {
        Text(stringResource(R.string.voice_engine), style = AldebexTheme.type.body, color = AldebexTheme.colors.text)
        // The first item of each pair is the key passed to vm.voiceSource; the server option
        // stores "auto".
        val sources = listOf(
            "auto" to stringResource(R.string.voice_source_server),
            "phone" to stringResource(R.string.voice_source_phone),
        )
        ChoiceRow(sources, voiceSource, vm::voiceSource)
        if (voiceHealth.speakingLine.isNotBlank()) {
            Text(voiceHealth.speakingLine, style = AldebexTheme.type.caption, color = AldebexTheme.colors.textSecondary)
        }
        Text(
            if (voiceAvailable && engine != null) {
                // engine is a delegated property, so the null check above does not smart-cast it;
                // the !! relies on that check and on both reads seeing the same state value.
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
        // When engine is null, only entries whose packageName is also null are dropped, so the
        // list normally shows every engine.
        others.filter { it.packageName != engine?.packageName }.forEach { e ->
            val tag = if (e.persian) e.label else "${e.label} · ${stringResource(R.string.voice_engine_no_fa)}"
            BigButton(
                text = tag,
                onClick = { selectEngine(vm, e) },
                style = BigButtonStyle.SECONDARY,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    val serverHelpOn by vm.serverHelp.collectAsStateWithLifecycle()
    SwitchCard(
        title = stringResource(R.string.voice_server_help),
        body = stringResource(if (serverHelpOn) R.string.voice_server_help_on else R.string.voice_server_help_off),
        checked = serverHelpOn,
        onChange = { vm.serverHelp(it) },
    )
    Text(
        stringResource(R.string.voice_privacy_mic),
        style = AldebexTheme.type.caption,
        color = AldebexTheme.colors.textSecondary,
    )
}
