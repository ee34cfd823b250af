package app.aldebex.senior

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.ThemeMode
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.home.SafeHomeScreen
import app.aldebex.senior.nav.HomeRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.nav.OnboardingRoute
import app.aldebex.senior.ui.LocalAddressForm
import app.aldebex.senior.ui.LocalSosButton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.serializer

/**
 * セーフモード時はホーム画面だけを出す。通常モードでは設定の読み込み中は背景だけを描き、
 * 取得できたらその初期画面を起点にナビゲーションを始める。
 */
@Composable
fun AldebexRoot(
    container: AppContainer,
    startSafe: Boolean,
    intents: MutableStateFlow<Intent?>,
    systemBars: (ThemeMode) -> Unit,
) {
    // 起動時の判定は最初の一度だけ使う。動かす経路は onOpenNormalMode の明示操作だけにする。
    var safe by remember { mutableStateOf(startSafe) }

    if (safe) {
        // セーフモードでは構成の購読を起こさず、読めなければ既定値。
        val safeBlueprint = remember {
            container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT
        }
        LaunchedEffect(safeBlueprint.theme) { systemBars(safeBlueprint.theme) }
        CompositionLocalProvider(
            LocalContainer provides container,
            LocalAddressForm provides safeBlueprint.addressForm,
        ) {
            AldebexTheme(safeBlueprint) {
                val onOpenNormal: (Boolean) -> Unit = remember(container, intents) {
                    { openSos ->
                        // 通常モードに戻る前にクラッシュの記録を消す。
                        CrashGuard.clear(container.mirror)
                        // The SOS intent is set before leaving safe mode, so it is already waiting
                        // in intents when normal mode composes.
                        if (openSos) intents.value = Intent("app.aldebex.senior.OPEN_SOS")
                        safe = false
                    }
                }
                SafeHomeScreen(onOpenNormal)
            }
        }
        // Returning here keeps the normal-mode collectors from starting while in safe mode.
        return
    }

    // The mirrored blueprint is the first value, so the first frame uses the last known theme
    // before the flow emits.
    val blueprint by container.config.blueprint.collectAsStateWithLifecycle(
        initialValue = container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT,
    )
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    // テーマが変わるたびにシステムバーを合わせる。
    LaunchedEffect(blueprint.theme) { systemBars(blueprint.theme) }
    CompositionLocalProvider(
        LocalContainer provides container,
        LocalAddressForm provides blueprint.addressForm,
    ) {
        AldebexTheme(blueprint) {
            val loaded = settings
            if (loaded == null) {
                // 設定の読み込み中は背景だけを描く。
                Box(Modifier.fillMaxSize().background(AldebexTheme.colors.background))
            } else {
                // This has no key, so the start route is fixed at the first load, and a later
                // change to onboardingDone does not restart navigation.
                val startDestination = remember {
                    if (loaded.onboardingDone) HomeRoute else OnboardingRoute
                }
                CompositionLocalProvider(LocalSosButton provides loaded.sosButton) {
                    AppNavHost(
                        container = container,
                        start = startDestination,
                        intents = intents,
                    )
                }
            }
        }
    }
}

/**
 * 同じ種類の画面が最前面にあり引数が異なる場合は、それを閉じてから [route] を開く。
 */
inline fun <reified R : Any> NavController.openItem(route: R) {
    val top = currentBackStackEntry
    if (top != null && top.destination.hasRoute(R::class)) {
        // An entry with no arguments is decoded from an empty Bundle.
        val arguments = top.arguments ?: Bundle()
        val typeMap: Map<String, NavType<*>> = top.destination.arguments.mapValues { it.value.type }
        // The top entry's arguments are decoded back into R so they can be compared with route
        // using ==.
        val current = serializer<R>().decodeArguments(arguments, typeMap)
        // When the arguments match, nothing is popped and launchSingleTop reuses the top entry, so
        // one screen of this type is never stacked on itself.
        if (current != route) popBackStack()
    }
    navigate(route) { launchSingleTop = true }
}
