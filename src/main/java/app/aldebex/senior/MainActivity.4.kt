package app.aldebex.senior

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.senior.circle.LinkCodeScreen
import app.aldebex.senior.home.HomeScreen
import app.aldebex.senior.nav.AlbumRoute
import app.aldebex.senior.nav.AssistantRoute
import app.aldebex.senior.nav.CallsRoute
import app.aldebex.senior.nav.CircleRoute
import app.aldebex.senior.nav.ContactEditRoute
import app.aldebex.senior.nav.GiftRoute
import app.aldebex.senior.nav.HomeRoute
import app.aldebex.senior.nav.LinkRequestRoute
import app.aldebex.senior.nav.MedEditRoute
import app.aldebex.senior.nav.MedsRoute
import app.aldebex.senior.nav.MemberRoute
import app.aldebex.senior.nav.MessageRoute
import app.aldebex.senior.nav.MessageViewRoute
import app.aldebex.senior.nav.MoreRoute
import app.aldebex.senior.nav.OnboardingRoute
import app.aldebex.senior.nav.PhotoCaptureRoute
import app.aldebex.senior.nav.ProposalRoute
import app.aldebex.senior.nav.ReaderRoute
import app.aldebex.senior.nav.ReminderEditRoute
import app.aldebex.senior.nav.SettingsRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.nav.WhoSeesRoute
import app.aldebex.senior.onboarding.GiftScreen
import app.aldebex.senior.settings.SettingsScreen
import app.aldebex.senior.voice.VoiceSpot

@Composable
private fun AnimatedContentScope.homeEntry(
    go: (String) -> Unit,
    homePresses: MutableIntState,
    entry: NavBackStackEntry,
) {
    // 最上段（戻り先なし）。戻るボタンで何か起きないよう黙って受け止める。
    BackHandler(true) {}
    HomeScreen(go = go, homePresses = homePresses.intValue)
}

@Composable
private fun AnimatedContentScope.giftEntry(
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val obj = entry.toRoute<GiftRoute>()
    val onDone = remember(nav) {
        { configured: Boolean ->
            if (configured) {
                // A finished setup returns straight to Home, dropping the gift screen and anything
                // above Home.
                popToHome(nav)
            } else {
                nav.navigate(OnboardingRoute) {
                    // Onboarding replaces the gift screen, so going back from onboarding does not
                    // reopen it.
                    popUpTo<GiftRoute> {
                        inclusive = true
                    }
                }
            }
        }
    }
    GiftScreen(back = back, onDone = onDone, incomingCode = obj.code)
}

@Composable
private fun AnimatedContentScope.linkCodeEntry(
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val onOpen = remember(nav) {
        { id: String ->
            val navTarget = LinkRequestRoute(requestId = id)
            val current = nav.currentBackStackEntry
            // When a different link request is on top, it is popped first, so switching requests
            // replaces it instead of stacking them. An identical request is not popped.
            if (
                current != null &&
                current.destination.hasRoute<LinkRequestRoute>() &&
                current.toRoute<LinkRequestRoute>() !=
                navTarget
            ) {
                nav.popBackStack()
            }
            nav.navigate(navTarget, openItemOptions)
        }
    }
    LinkCodeScreen(back = back, onOpen = onOpen)
}

// 撮影画面へ進み、ホームより上に積まれた画面は閉じる。
private fun openPhotoCapture(nav: NavHostController, id: String) {
    nav.navigate(PhotoCaptureRoute(id)) {
        popUpTo(HomeRoute)
    }
}

@Composable
private fun AnimatedContentScope.settingsEntry(
    go: (String) -> Unit,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val onRedo = remember(nav) {
        {
            nav.navigate(OnboardingRoute) {
                // Home is kept below onboarding (not inclusive), so backing out of onboarding
                // lands on Home.
                popUpTo(HomeRoute)
            }
        }
    }
    SettingsScreen(go = go, back = back, onRedoOnboarding = onRedo)
}

/**
 * Branches are checked in order and the first match wins. Any route not listed falls to OTHER.
 */
internal fun voiceSpotOf(destination: NavDestination): VoiceSpot = when {
    destination.hasRoute<HomeRoute>() -> VoiceSpot.HOME
    // 通話画面と連絡先の編集画面は、同じ通話の場所として扱う。
    destination.hasRoute<CallsRoute>() || destination.hasRoute<ContactEditRoute>() -> VoiceSpot.CALLS
    destination.hasRoute<MessageRoute>() || destination.hasRoute<MessageViewRoute>() -> VoiceSpot.MESSAGES
    // 服薬の一覧と、薬・リマインダーを登録する画面は、服薬の場所として扱う。
    destination.hasRoute<MedsRoute>() || destination.hasRoute<MedEditRoute>() || destination.hasRoute<ReminderEditRoute>() -> VoiceSpot.MEDS
    destination.hasRoute<TodayRoute>() -> VoiceSpot.TODAY
    destination.hasRoute<ReaderRoute>() -> VoiceSpot.READER
    destination.hasRoute<SettingsRoute>() -> VoiceSpot.SETTINGS
    destination.hasRoute<CircleRoute>() || destination.hasRoute<MemberRoute>() || destination.hasRoute<WhoSeesRoute>() -> VoiceSpot.FAMILY
    destination.hasRoute<SosRoute>() -> VoiceSpot.SOS
    destination.hasRoute<ProposalRoute>() -> VoiceSpot.PROPOSAL
    destination.hasRoute<LinkRequestRoute>() -> VoiceSpot.LINK_REQUEST
    destination.hasRoute<MoreRoute>() -> VoiceSpot.MORE
    destination.hasRoute<AlbumRoute>() -> VoiceSpot.ALBUM
    destination.hasRoute<AssistantRoute>() -> VoiceSpot.ASSISTANT
    else -> VoiceSpot.OTHER
}

/** 音声エンジンが指す画面の遷移先(null=移動なし)。 */
internal fun voiceRouteOf(screen: VoiceScreen): Any? = when (screen) {
    // These give no route here, so the caller must handle them without navigating.
    VoiceScreen.HOME, VoiceScreen.BACK -> null
    VoiceScreen.MEDS -> MedsRoute
    // The message list is opened with the default arguments.
    VoiceScreen.MESSAGES -> MessageRoute()
    VoiceScreen.TODAY -> TodayRoute
    VoiceScreen.CALLS -> CallsRoute
    VoiceScreen.READER -> ReaderRoute
    VoiceScreen.SETTINGS -> SettingsRoute
    VoiceScreen.FAMILY -> CircleRoute
}

/**
 * getBackStackEntry throws when Home is not on the back stack; runCatching turns that into false.
 */
internal fun NavHostController.hasHome(): Boolean = runCatching {
    getBackStackEntry<HomeRoute>()
}.isSuccess

private fun popToHome(nav: NavHostController) {
    val current = nav.currentDestination
    // Already on Home, so nothing is popped or pushed.
    if (current != null && current.hasRoute<HomeRoute>()) return
    // popBackStack returns false when no Home entry is on the stack. A new Home is then pushed,
    // and popUpTo(0) inclusive clears every entry first, so Home ends up as the only screen.
    if (!nav.popBackStack(HomeRoute, inclusive = false)) {
        nav.navigate(HomeRoute) {
            popUpTo(0) { inclusive = true }
        }
    }
}
