package app.aldebex.senior.permissions

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.WholeWordsText
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.CheckState
import app.aldebex.model.SetupCheck
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.rememberPermissionRequest

/**
 * The setup checklist: each [SetupCheck], and the caller announcement, with why it is needed,
 * whether it is granted, and a button that asks for it — the runtime request where Android has
 * one, otherwise the system screen that grants it. States are read again whenever the screen
 * comes back, so a grant made in a system screen shows at once.
 *
 * [onboarding] marks the run at the end of first setup: there is no way back, only on.
 */
@Composable
fun PermissionsScreen(onboarding: Boolean, done: () -> Unit) {
    val container = LocalContainer.current
    val health = container.setupHealth
    val context = LocalContext.current
    var states by remember { mutableStateOf(health.check()) }
    var callNames by remember { mutableStateOf(health.callNames()) }
    // Set once a runtime request came back refused: Android may not ask again, so the way to the
    // app's own settings is shown.
    var refused by remember { mutableStateOf(false) }
    val refresh = {
        states = health.check()
        callNames = health.callNames()
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh() }
    val request = rememberPermissionRequest { granted ->
        refresh()
        if (!granted) refused = true
    }

    SeniorScreen(
        title = stringResource(R.string.perm_title),
        onBack = if (onboarding) null else done,
    ) {
        BodyText(stringResource(R.string.perm_intro), secondary = true)
        val allGood = states.values.all { it == CheckState.OK } && callNames == CheckState.OK
        InfoBanner(
            text = stringResource(if (allGood) R.string.perm_all_good else R.string.perm_degraded),
            tone = if (allGood) Tone.OK else Tone.WARN,
        )
        for (check in SetupCheck.entries) {
            val (title, why) = textOf(check)
            CheckCard(title, why, states.getValue(check)) {
                val permissions = runtimePermissions(check)
                if (permissions != null) request(permissions) else openGrantScreen(context, check)
            }
        }
        // The caller's name is spoken only with the call state and the call log.
        CheckCard(R.string.health_call_names, R.string.health_call_names_why, callNames) {
            request(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG))
        }
        VoiceCard(container)
        if (refused) {
            InfoBanner(text = stringResource(R.string.perm_settings_hint), tone = Tone.INFO)
            BigButton(
                text = stringResource(R.string.perm_open_app_settings),
                onClick = { openAppSettings(context) },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
            )
        }
        BigButton(
            text = stringResource(R.string.perm_continue),
            onClick = done,
            modifier = Modifier.fillMaxWidth(),
            icon = AldebexIcons.check,
        )
    }
}

/** One check: its name and state, why it is needed, and while it is not fine a button to fix it. */
@Composable
private fun CheckCard(@StringRes title: Int, @StringRes why: Int, state: CheckState, onFix: () -> Unit) {
    SeniorCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WholeWordsText(
                text = stringResource(title),
                modifier = Modifier.weight(1f),
                color = AldebexTheme.colors.text,
                style = AldebexTheme.type.title,
            )
            if (state == CheckState.OK) {
                StateChip(stringResource(R.string.perm_ok), Tone.OK)
            } else {
                StateChip(stringResource(R.string.perm_missing), Tone.WARN)
            }
        }
        BodyText(stringResource(why), secondary = true)
        if (state != CheckState.OK) {
            BigButton(
                text = stringResource(R.string.perm_fix),
                onClick = onFix,
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
            )
        }
    }
}

/**
 * The speech voice: whether anything speaks, whether the phone has a Persian voice of its own,
 * and which voice and listening are in use right now.
 */
@Composable
private fun VoiceCard(c: AppContainer) {
    val context = LocalContext.current
    val speaks by c.speaker.available.collectAsStateWithLifecycle()
    val phoneReady by c.phoneSpeaker.available.collectAsStateWithLifecycle()
    val now by c.voiceHealth.collectAsStateWithLifecycle()
    SeniorCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.health_tts_title),
                modifier = Modifier.weight(1f),
                color = AldebexTheme.colors.text,
                style = AldebexTheme.type.title,
            )
            if (speaks) {
                StateChip(stringResource(R.string.perm_ok), Tone.OK)
            } else {
                StateChip(stringResource(R.string.perm_missing), Tone.WARN)
            }
        }
        BodyText(
            stringResource(
                when {
                    phoneReady -> R.string.health_tts_ready
                    speaks -> R.string.health_tts_ok
                    else -> R.string.health_tts_missing
                },
            ),
            secondary = true,
        )
        // Without a Persian voice of the phone's own, the system's voice settings install one.
        if (!phoneReady) {
            BigButton(
                text = stringResource(R.string.health_tts_open),
                onClick = { runCatching { context.startActivity(Intent(ACTION_TTS_SETTINGS)) } },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
            )
        }
        val lines = listOf(now.speakingLine, now.listeningLine).filter { it.isNotBlank() }
        if (lines.isNotEmpty()) {
            BodyText(stringResource(R.string.health_voice_now))
            lines.forEach { BodyText(it, secondary = true) }
        }
        // The share of spoken turns that were understood, once there was a turn.
        c.voiceCounters.successRate()?.let { rate ->
            BodyText(
                stringResource(R.string.health_voice_counts) + ": " +
                    PersianDigits.toPersian((rate * 100).roundToInt()) + "٪",
                secondary = true,
            )
        }
    }
}

/** The system's text-to-speech settings. */
private const val ACTION_TTS_SETTINGS = "com.android.settings.TTS_SETTINGS"

private fun textOf(check: SetupCheck): Pair<Int, Int> = when (check) {
    SetupCheck.HOME_ROLE -> R.string.perm_home to R.string.perm_home_why
    SetupCheck.NOTIFICATIONS -> R.string.perm_notifications to R.string.perm_notifications_why
    SetupCheck.EXACT_ALARMS -> R.string.perm_exact to R.string.perm_exact_why
    SetupCheck.FULL_SCREEN_INTENT -> R.string.perm_fullscreen to R.string.perm_fullscreen_why
    SetupCheck.BATTERY -> R.string.perm_battery to R.string.perm_battery_why
    SetupCheck.MIC -> R.string.perm_mic to R.string.perm_mic_why
    SetupCheck.CAMERA -> R.string.perm_camera to R.string.perm_camera_why
    SetupCheck.LOCATION -> R.string.perm_location to R.string.perm_location_why
    SetupCheck.CALL -> R.string.perm_call to R.string.perm_call_why
    SetupCheck.SMS -> R.string.perm_sms to R.string.perm_sms_why
}

/** The runtime permissions that grant [check], or null when only a system screen can. */
private fun runtimePermissions(check: SetupCheck): List<String>? = when (check) {
    SetupCheck.NOTIFICATIONS ->
        // A refused or switched-off channel needs the notification settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            null
        }
    SetupCheck.MIC -> listOf(Manifest.permission.RECORD_AUDIO)
    SetupCheck.CAMERA -> listOf(Manifest.permission.CAMERA)
    SetupCheck.LOCATION ->
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    SetupCheck.CALL -> listOf(Manifest.permission.CALL_PHONE)
    SetupCheck.SMS -> listOf(Manifest.permission.SEND_SMS)
    SetupCheck.HOME_ROLE, SetupCheck.EXACT_ALARMS, SetupCheck.FULL_SCREEN_INTENT, SetupCheck.BATTERY -> null
}

/** Opens the system screen that grants [check]; the app's own settings when there is none. */
private fun openGrantScreen(context: Context, check: SetupCheck) {
    val pkg = Uri.fromParts("package", context.packageName, null)
    val intent = when (check) {
        SetupCheck.HOME_ROLE ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The role dialog stays open only when started for a result; the state is read again on return.
                val roleIntent = context.getSystemService(RoleManager::class.java)?.createRequestRoleIntent(RoleManager.ROLE_HOME)
                val activity = context.findActivity()
                if (roleIntent != null && activity != null &&
                    runCatching { activity.startActivityForResult(roleIntent, REQUEST_HOME_ROLE) }.isSuccess
                ) {
                    return
                }
                Intent(Settings.ACTION_HOME_SETTINGS)
            } else {
                Intent(Settings.ACTION_HOME_SETTINGS)
            }
        SetupCheck.NOTIFICATIONS ->
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        SetupCheck.EXACT_ALARMS ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            } else {
                null
            }
        SetupCheck.FULL_SCREEN_INTENT ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
            } else {
                null
            }
        SetupCheck.BATTERY -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
        else -> null
    }
    // A phone without that screen gets the app's settings instead.
    if (intent == null || runCatching { context.startActivity(intent) }.isFailure) {
        openAppSettings(context)
    }
}

private const val REQUEST_HOME_ROLE = 1

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    runCatching { context.startActivity(intent) }
}
