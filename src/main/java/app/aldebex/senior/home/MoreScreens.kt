/*
 * Three Compose screens for the senior home: a "More" menu of sections, an installed-apps launcher
 * and a simplified safe home. The screens get services from LocalContainer and leave navigation
 * and exit to callback parameters, so they hold no route state of their own. The More menu builds
 * its list from the enabled-module set in the theme tokens. The apps screen loads its list once on
 * a background dispatcher. The safe home offers family calls, an emergency number and SOS, and
 * tells onExit whether the exit came from SOS.
 */
package app.aldebex.senior.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.aldebex.designsystem.components.AldebexLogo
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.components.SosBar
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.voice.InstalledApp
import app.aldebex.model.ModuleId
import app.aldebex.model.SosTrigger
import app.aldebex.senior.R
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.nav.AlbumRoute
import app.aldebex.senior.nav.AppsRoute
import app.aldebex.senior.nav.CallsRoute
import app.aldebex.senior.nav.CircleRoute
import app.aldebex.senior.nav.MedsRoute
import app.aldebex.senior.nav.MessageRoute
import app.aldebex.senior.nav.ReaderRoute
import app.aldebex.senior.nav.SettingsRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.LocalAppActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ── «Ещё»: остальные разделы, включённые модули и SOS ── */
@Composable
fun MoreScreen(navigate: (Any) -> Unit, onBack: () -> Unit) {
    // mods is the set of enabled modules. Each optional entry below appears only when its ModuleId
    // is in it, so the menu length varies: with only CALLS enabled, the menu shows family,
    // contacts, apps, settings and SOS.
    val mods = AldebexTheme.tokens.modules
    SeniorScreen(title = stringResource(R.string.more_title), onBack = onBack) {
        // Family, apps, settings and SOS are shown no matter which modules are enabled.
        BigListItem(
            title = stringResource(R.string.more_family),
            onClick = { navigate(CircleRoute) },
            icon = AldebexIcons.users,
        )
        if (ModuleId.CALLS in mods) {
            BigListItem(
                stringResource(R.string.more_contacts),
                { navigate(CallsRoute) },
                icon = AldebexIcons.call,
            )
        }
        // MessageRoute is instantiated with no arguments, while the other routes are passed as
        // they are; navigate takes Any, so both forms are accepted.
        if (ModuleId.MESSAGES in mods) {
            BigListItem(
                stringResource(R.string.more_messages),
                { navigate(MessageRoute()) },
                icon = AldebexIcons.message,
            )
        }
        if (ModuleId.ALBUM in mods) {
            BigListItem(
                stringResource(R.string.more_album),
                { navigate(AlbumRoute) },
                icon = AldebexIcons.photo,
            )
        }
        if (ModuleId.TODAY in mods) {
            BigListItem(
                stringResource(R.string.more_today),
                { navigate(TodayRoute) },
                icon = AldebexIcons.calendar,
            )
        }
        if (ModuleId.MEDS in mods) {
            BigListItem(
                stringResource(R.string.more_meds),
                { navigate(MedsRoute) },
                icon = AldebexIcons.pill,
            )
        }
        if (ModuleId.READER in mods) {
            BigListItem(
                stringResource(R.string.more_reader),
                { navigate(ReaderRoute) },
                icon = AldebexIcons.eye,
            )
        }
        BigListItem(
            stringResource(R.string.more_apps),
            { navigate(AppsRoute) },
            icon = SeniorIcons.apps,
        )
        BigListItem(
            stringResource(R.string.more_settings),
            { navigate(SettingsRoute) },
            icon = SeniorIcons.settings,
        )
        // The SOS entry does not navigate. It calls onSos from LocalAppActions directly, so what
        // happens depends on whoever provides that local.
        BigListItem(
            title = stringResource(R.string.more_sos),
            onClick = LocalAppActions.current.onSos,
            subtitle = stringResource(R.string.more_sos_sub),
            icon = SeniorIcons.ambulance,
            tint = AldebexTheme.colors.danger,
        )
    }
}

@Composable
fun AppsScreen(onBack: () -> Unit) {
    val c = LocalContainer.current
    // The state has three cases: null while loading, an empty list when nothing was found, or the
    // apps to show.
    var apps by remember { mutableStateOf<List<InstalledApp>?>(null) }
    // Список приложений читается в фоне один раз.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, and withContext
        // keeps the listing off the main thread. Apps installed while the screen is open appear
        // only after it is reopened.
        apps = withContext(Dispatchers.Default) { c.installedApps.list() }
    }
    SeniorScreen(title = stringResource(R.string.apps_title), onBack = onBack) {
        // While the list is still null, the body returns early and shows nothing, not even a
        // placeholder.
        val list = apps ?: return@SeniorScreen
        if (list.isEmpty()) {
            EmptyState(text = stringResource(R.string.apps_empty), icon = SeniorIcons.apps)
            return@SeniorScreen
        }
        list.forEach { app ->
            val icon = remember(app.packageName) {
                c.installedApps.icon(app.packageName)?.toBitmap(96, 96)?.asImageBitmap()
            }
            // Exactly one visual is set. A loaded bitmap goes into leading as a 52 dp image and
            // icon is null. Without a bitmap, the generic apps icon is used instead.
            BigListItem(
                title = app.label,
                onClick = { c.installedApps.launch(app.packageName) },
                leading = icon?.let { bmp ->
                    { Image(bmp, contentDescription = null, modifier = Modifier.size(52.dp)) }
                },
                icon = if (icon == null) SeniorIcons.apps else null,
            )
        }
    }
}

/**
 * Упрощённый домашний экран: звонки семье, экстренный номер,
 * выход на полный домашний экран и SOS.
 */
@Composable
fun SafeHomeScreen(onExit: (Boolean) -> Unit) {
    val c = LocalContainer.current
    val ctx = LocalContext.current
    // Контакты семьи читаются один раз.
    val safe = remember { c.mirror.safeContacts() }
    // The outer column holds the scrolling content, weighted to fill the free space, and the SOS
    // bar below it, so the bar stays pinned to the bottom however far the content scrolls. The SOS
    // bar calls c.sos.press(SosTrigger.BUTTON) before onExit(true), so the trigger is recorded
    // before the screen is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AldebexTheme.colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This inner column scrolls, so a long family list cannot push the emergency and full-home
        // buttons out of reach.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AldebexLogo(modifier = Modifier.size(64.dp))
            Text(
                text = stringResource(R.string.safe_title),
                color = AldebexTheme.colors.text,
                style = AldebexTheme.type.headline,
            )
            Text(
                text = stringResource(R.string.safe_body),
                color = AldebexTheme.colors.textSecondary,
                style = AldebexTheme.type.body,
            )

            SectionTitle(stringResource(R.string.calls_title))
            // When there are no contacts, this text replaces the family list, but the emergency
            // entry and the full-home button below are still shown.
            if (safe.isEmpty()) {
                Text(
                    stringResource(R.string.safe_no_contacts),
                    color = AldebexTheme.colors.textSecondary,
                    style = AldebexTheme.type.body,
                )
            }
            // Семья: имя и кем приходится.
            safe.forEach { sc ->
                BigListItem(
                    title = sc.name,
                    onClick = { Telephony.start(ctx, Telephony.callIntent(ctx, sc.phone)) },
                    subtitle = sc.relation,
                    leading = { ContactAvatar(name = sc.name, size = 52.dp) },
                )
            }
            // The emergency entry uses Telephony.dialIntent with a fixed number and no context,
            // unlike the family entries, which use callIntent.
            BigListItem(
                title = stringResource(R.string.safe_emergency),
                onClick = { Telephony.start(ctx, Telephony.dialIntent("115")) },
                icon = SeniorIcons.ambulance,
                tint = AldebexTheme.colors.danger,
            )
            Spacer(Modifier.height(8.dp))
            // Passing false to onExit tells the caller the user chose to leave the safe home,
            // while the SOS bar passes true.
            BigButton(
                stringResource(R.string.safe_full_home),
                { onExit(false) },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = AldebexIcons.home,
            )
        }
        // SOS доступен и в упрощённом режиме.
        SosBar(onSos = { c.sos.press(SosTrigger.BUTTON); onExit(true) })
    }
}
