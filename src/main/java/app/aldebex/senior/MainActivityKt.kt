package app.aldebex.senior

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.rememberNavController
import app.aldebex.designsystem.components.LocalLabelSpeaker
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.SosTrigger
import app.aldebex.model.SpeechEngine
import app.aldebex.senior.nav.AlarmsRoute
import app.aldebex.senior.nav.CallRoute
import app.aldebex.senior.nav.HomeRoute
import app.aldebex.senior.nav.MessagesRoute
import app.aldebex.senior.nav.SettingsRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.WeatherRoute
import app.aldebex.senior.ui.AppActions
import app.aldebex.senior.ui.LocalAppActions
import app.aldebex.senior.ui.confirmCommuteAlert
import app.aldebex.senior.ui.rememberPermissionRequest
import app.aldebex.senior.voice.VoiceEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
private fun AppNavHost(
    container: AppContainer,
    start: Any,
    intents: MutableStateFlow<Intent?>,
) {
    val nav = rememberNavController()
    // Reduce motion: skip route animation entirely when the system animator scale is
    // off, with a short cross-fade otherwise.
    val animate = remember { ValueAnimator.areAnimatorsEnabled() }
    // Fade in over 250 ms and fade out over 200 ms.
    val enterT =
        if (animate) fadeIn(tween(250)) else EnterTransition.None
    val exitT =
        if (animate) fadeOut(tween(200)) else ExitTransition.None

    // With single-top, navigating to the route already on top does not stack a second copy, for
    // example on a repeated SOS.
    val go: (Any) -> Unit = { route ->
        nav.navigate(route) { launchSingleTop = true }
    }

    // An empty stack returns to Home rather than closing the app.
    val goBack: () -> Unit = {
        if (!nav.popBackStack()) {
            // popBackStack returns false when nothing could be popped. In that case Home is opened
            // instead of leaving the app.
            nav.navigate(HomeRoute)
        }
    }

    // Pressing Home pops the whole stack back to Home (one gesture from anywhere).
    val goHome: () -> Unit = { popToHome(nav) }

    // Home-press counter; Home consumes it.
    var homePresses by remember { mutableIntStateOf(0) }

    // Provided to every screen: SOS is the one-press emergency entry point, Home pops to
    // Home.
    val actions = remember {
        // This is remembered without keys, so these lambdas keep the container and nav of the
        // first composition.
        AppActions(
            sos = {
                container.sos.press(SosTrigger.BUTTON)
                nav.navigate(SosRoute) { launchSingleTop = true }
            },
            home = goHome,
        )
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Intents handed over by the Activity drive navigation while the screen is started.
    LaunchedEffect(nav, lifecycle) {
        // Collection pauses while the screen is below STARTED and resumes when it is started
        // again.
        intents.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { intent ->
            // Each intent is handled once; clearing it keeps a restart from replaying it.
            intents.compareAndSet(intent, null)
            if (intent?.hasCategory(Intent.CATEGORY_HOME) == true) homePresses++
            val data = intent?.data
            // Only the first matching branch runs, so the order decides which handler wins when a
            // URI would match more than one. Intents that match nothing, including null ones, only
            // affect the Home-press count.
            when {
                data.isCareModeGrantUri() -> container.careModeSource.accept(intent)

                data?.isCareCardUri() == true -> container.contentRouter.accept(intent)

                data.isLockTaskStartUri() -> container.kioskLock.onLockTaskStartRequested()

                // The role match ignores case, so "PRIMARY" also matches. A missing role gives
                // null and falls through to the SOS gesture check below.
                data != null &&
                    data.scheme == "asanoassist" &&
                    data.host == "call" &&
                    data.getQueryParameter("role")
                        ?.equals("primary", ignoreCase = true) == true -> {
                    // The care-mode data is copied before navigating, so the SOS screen is reached
                    // after the copy is made.
                    CareModeUi.copyFromCareModeIntent(intent)
                    container.homeBanner.onSosIntent()
                    go(SosRoute)
                }

                data.isSosGestureUri() -> {
                    container.homeBanner.onSosIntent()
                    // A missing help-request extra defaults to false and reports a plain NFC
                    // trigger.
                    container.sos.press(
                        if (intent?.getBooleanExtra(EXTRA_HELP_REQUEST, false) == true) {
                            SosTrigger.NFC_HELP_REQUEST
                        } else {
                            SosTrigger.NFC
                        },
                    )
                    go(SosRoute)
                }
            }
        }
    }

    val voiceFirst = container.voiceFirst

    // Tell voice which screen is showing whenever the back stack changes.
    LaunchedEffect(nav) {
        // A null entry and every destination other than Settings report false.
        nav.currentBackStackEntryFlow.collect { entry ->
            voiceFirst.onScreenChanged(entry?.destination?.hasRoute<SettingsRoute>() == true)
        }
    }

    // Voice is shown again each time the activity starts.
    DisposableEffect(lifecycle, voiceFirst) {
        // Only ON_START reacts, so onShown runs on every start, including a return from the
        // background.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) {
                voiceFirst.onShown()
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed on dispose so it does not outlive this composable.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Voice navigation reuses the same Home, Back and route actions as taps.
    LaunchedEffect(nav) {
        container.voiceNavigation.collect { screen ->
            when (screen) {
                VoiceScreen.Home -> goHome()
                VoiceScreen.Back -> goBack()
                VoiceScreen.Sos -> go(SosRoute)
                VoiceScreen.Call -> go(CallRoute)
                VoiceScreen.Messages -> go(MessagesRoute)
                VoiceScreen.Alarms -> go(AlarmsRoute)
                VoiceScreen.Weather -> go(WeatherRoute)
                VoiceScreen.Settings -> go(SettingsRoute)
            }
        }
    }

    // Only a granted callback may lead to onMicTap().
    val requestSpokenVoicePermission =
        rememberPermissionRequest { granted ->
            if (granted) voiceFirst.onMicTap()
        }

    LaunchedEffect(voiceFirst) {
        voiceFirst.events.collect { ev ->
            when (ev) {
                VoiceEvent.MicPermissionRequested ->
                    requestSpokenVoicePermission(listOf(Manifest.permission.RECORD_AUDIO))

                is VoiceEvent.MicStartFailed -> {}

                VoiceEvent.WhisperKitUnavailable -> {
                    // Device cannot run on-device speech: fall back to the system engine.
                    container.settings.setSpeechEngine(SpeechEngine.SYSTEM)
                }

                VoiceEvent.OfflineNeedsSetup -> {}

                is VoiceEvent.DraftMessage -> {
                    // Hand the dictated text to the Messages screen for the senior to review
                    // and send themselves.
                    nav.navigate(MessagesRoute) { launchSingleTop = true }
                }

                // This uses the same pop-to-Home path as the Home action.
                VoiceEvent.Home -> popToHome(nav)

                VoiceEvent.OpenAccessibilitySettings -> {
                    nav.navigate(SettingsRoute) { launchSingleTop = true }
                }
            }
        }
    }

    // Requests from the prompter are shown in the navigation tree.
    LaunchedEffect(Unit) {
        container.prompter.requests.collect {
            confirmCommuteAlert(container, nav)
        }
    }

    // A restored SOS takes precedence over the start screen; the read is bounded so it
    // cannot block startup.
    LaunchedEffect(Unit) {
        // Waits up to 3,000 ms for the first non-null restored SOS. A timeout gives null, which is
        // treated the same as nothing restored, so the start screen stays.
        val restored = withTimeoutOrNull(3_000) { container.sos.restored.first { it != null } }
        if (restored != null) {
            go(SosRoute)
        }
    }
    // It is remembered so every recomposition provides the same lambda instance.
    val onLabel: (String) -> Unit = remember { { label: String -> container.speech.say(label) } }

    CompositionLocalProvider(
        LocalAppActions provides actions,
        LocalLabelSpeaker provides onLabel,
    ) {
        appNavHostContent(
            voiceFirst = voiceFirst,
            container = container,
            nav = nav,
            start = start,
            enterT = enterT,
            exitT = exitT,
            go = go,
            goBack = goBack,
            homePresses = homePresses,
            onHomePressesConsumed = { homePresses = 0 },
        )
    }
}
