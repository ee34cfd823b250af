/*
 * Hosts the app's single activity and its Compose navigation tree. MainActivity starts the app
 * container, asks CrashGuard whether to open in safe mode, and writes each launch or new intent
 * into a shared StateFlow that the navigation layer collects only while the screen is started.
 * AldebexRoot either shows a reduced safe home built from the mirrored or default blueprint, or
 * waits for settings and then builds AppNavHost with Home or Onboarding as its start. AppNavHost
 * routes intents, prompter requests, a restored SOS, voice events and voice navigation into one
 * NavController through shared go, back and home lambdas, so taps and voice take the same paths.
 * The helpers below map destinations to voice spots and voice screens to routes, and replace a
 * same-typed screen on top when its arguments differ.
 */
package app.aldebex.senior

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.serialization.decodeArguments
import androidx.navigation.toRoute
import app.aldebex.designsystem.components.LocalLabelSpeaker
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.SosTrigger
import app.aldebex.model.ThemeMode
import app.aldebex.senior.assistant.AssistantScreen
import app.aldebex.senior.calls.CallsScreen
import app.aldebex.senior.calls.ContactEditScreen
import app.aldebex.senior.circle.ActivityScreen
import app.aldebex.senior.circle.CircleScreen
import app.aldebex.senior.circle.LinkCodeScreen
import app.aldebex.senior.circle.LinkRequestScreen
import app.aldebex.senior.circle.MemberScreen
import app.aldebex.senior.circle.WhoSeesScreen
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.family.AlbumScreen
import app.aldebex.senior.family.FamilyRequestScreen
import app.aldebex.senior.family.MessageViewScreen
import app.aldebex.senior.family.PhotoCaptureScreen
import app.aldebex.senior.family.ProposalScreen
import app.aldebex.senior.home.AppsScreen
import app.aldebex.senior.home.HomeScreen
import app.aldebex.senior.home.MoreScreen
import app.aldebex.senior.home.SafeHomeScreen
import app.aldebex.senior.messages.MessageScreen
import app.aldebex.senior.nav.AboutRoute
import app.aldebex.senior.nav.ActivityRoute
import app.aldebex.senior.nav.AlbumRoute
import app.aldebex.senior.nav.AppsRoute
import app.aldebex.senior.nav.AssistantRoute
import app.aldebex.senior.nav.CallsRoute
import app.aldebex.senior.nav.CircleRoute
import app.aldebex.senior.nav.ContactEditRoute
import app.aldebex.senior.nav.DebugRoute
import app.aldebex.senior.nav.ExitRoute
import app.aldebex.senior.nav.FamilyRequestRoute
import app.aldebex.senior.nav.GiftRoute
import app.aldebex.senior.nav.HistoryRoute
import app.aldebex.senior.nav.HomeRoute
import app.aldebex.senior.nav.LinkCodeRoute
import app.aldebex.senior.nav.LinkRequestRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.nav.MedEditRoute
import app.aldebex.senior.nav.MedsRoute
import app.aldebex.senior.nav.MemberRoute
import app.aldebex.senior.nav.MessageRoute
import app.aldebex.senior.nav.MessageViewRoute
import app.aldebex.senior.nav.MoreRoute
import app.aldebex.senior.nav.NameRoute
import app.aldebex.senior.nav.OnboardingRoute
import app.aldebex.senior.nav.PermissionsRoute
import app.aldebex.senior.nav.PhotoCaptureRoute
import app.aldebex.senior.nav.ProposalRoute
import app.aldebex.senior.nav.ReaderRoute
import app.aldebex.senior.nav.ReminderEditRoute
import app.aldebex.senior.nav.SettingsRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.nav.WhoSeesRoute
import app.aldebex.senior.nav.WhyRoute
import app.aldebex.senior.onboarding.GiftScreen
import app.aldebex.senior.onboarding.OnboardingScreen
import app.aldebex.senior.permissions.PermissionsScreen
import app.aldebex.senior.reader.ReaderScreen
import app.aldebex.senior.reminders.MedEditScreen
import app.aldebex.senior.reminders.MedsScreen
import app.aldebex.senior.reminders.ReminderEditScreen
import app.aldebex.senior.settings.AboutScreen
import app.aldebex.senior.settings.DebugScreen
import app.aldebex.senior.settings.ExitScreen
import app.aldebex.senior.settings.HistoryScreen
import app.aldebex.senior.settings.NameScreen
import app.aldebex.senior.settings.SettingsScreen
import app.aldebex.senior.settings.WhyScreen
import app.aldebex.senior.sos.SosScreen
import app.aldebex.senior.sos.SosState
import app.aldebex.senior.today.TodayScreen
import app.aldebex.senior.ui.AppActions
import app.aldebex.senior.ui.LocalAddressForm
import app.aldebex.senior.ui.LocalAppActions
import app.aldebex.senior.ui.LocalSosButton
import app.aldebex.senior.ui.rememberPermissionRequest
import app.aldebex.senior.voice.VoiceBar
import app.aldebex.senior.voice.VoiceFirst
import app.aldebex.senior.voice.VoiceQuestionSheet
import app.aldebex.senior.voice.VoiceSpot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.serializer

/**
 * The intents flow is the only hand-off from the activity to Compose. Because it is a StateFlow,
 * it keeps only the latest intent, so a second intent written before collection resumes replaces
 * the first.
 */
class MainActivity : ComponentActivity() {

    /**
     * Gelen intent'ler; onCreate ve onNewIntent aynı akışa yazar.
     */
    private val intents = MutableStateFlow<Intent?>(null)

    /**
     * The order is fixed: the container is started, CrashGuard then reads its mirror, the intent
     * is stored, and only then is the UI set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ses tuşları medya sesini ayarlar.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The cast throws ClassCastException if the manifest's application class is not
        // AldebexApp.
        val container = (application as AldebexApp).container
        container.start()

        // Güvenli başlatma gerekip gerekmediğine CrashGuard karar verir.
        val startSafe = CrashGuard.shouldStartSafe(container.mirror)

        // A non-null savedInstanceState means the activity was recreated. LaunchIntents.onCreate
        // then returns null, so the intent that first opened the activity is not acted on a second
        // time after rotation or process restore.
        intents.value = LaunchIntents.onCreate(intent, savedInstanceState != null)

        setContent {
            AldebexRoot(
                container = container,
                startSafe = startSafe,
                intents = intents,
                systemBars = ::applySystemBars,
            )
        }
        // The receiver exists only in debug builds. In release builds debugVoice stays null and
        // onDestroy has nothing to unregister.
        if (BuildConfig.DEBUG) registerDebugVoice(container)
    }

    /** Debug: yayınla gelen metni doğrudan duyulmuş sesli komut gibi işler. */
    private fun registerDebugVoice(container: AppContainer) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The "b64" extra is decoded first. If it is absent or Base64.decode throws, the
                // plain "text" extra is used. If neither is present, the broadcast is ignored.
                val text = intent.getStringExtra("b64")
                    ?.let { runCatching { String(Base64.decode(it, Base64.DEFAULT)) }.getOrNull() }
                    ?: intent.getStringExtra("text")
                    ?: return
                container.voiceFirst.debugHeard(text)
            }
        }
        // The receiver is stored before registration so that onDestroy can reach it.
        debugVoice = receiver
        // Registered as exported, so broadcasts sent from outside the app process, such as a shell
        // command, are delivered to it.
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter(ACTION_DEBUG_HEARD),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Holds the debug receiver for unregistering. It stays null in release builds.
     */
    private var debugVoice: BroadcastReceiver? = null

    override fun onDestroy() {
        debugVoice?.let {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. runCatching keeps that from breaking teardown.
            runCatching { unregisterReceiver(it) }
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // No restored check is needed here, because onNewIntent is delivered only to a live
        // instance. A new Intent object always replaces the StateFlow value, so it is emitted.
        intents.value = intent
    }

    /** Sistem çubuğu ikonlarının rengi ile zeminin aynı yöne bakması için. */
    private fun applySystemBars(mode: ThemeMode) {
        // Kontrast modu koyu zeminli: bar ikonları da beyaz.
        if (mode == ThemeMode.CONTRAST) {
            // SystemBarStyle.dark gives light icons over the transparent bars, matching the dark
            // contrast background.
            enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        } else {
            // SystemBarStyle.light takes a scrim and a dark scrim. Both are transparent here, so
            // only the dark icon colour changes.
            enableEdgeToEdge(
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            )
        }
    }

    /**
     * Intent action and extra names. The literal used for SOS in AldebexRoot's safe branch equals
     * ACTION_OPEN_SOS, so renaming one means renaming the other.
     */
    companion object {
        const val ACTION_DEBUG_HEARD = "app.aldebex.senior.DEBUG_HEARD"
        const val ACTION_OPEN_LINK = "app.aldebex.senior.OPEN_LINK"
        const val ACTION_OPEN_REQUEST = "app.aldebex.senior.OPEN_REQUEST"
        const val ACTION_OPEN_MESSAGE = "app.aldebex.senior.OPEN_MESSAGE"
        const val EXTRA_ID = "id"
        const val ACTION_OPEN_PROPOSAL = "app.aldebex.senior.OPEN_PROPOSAL"
        const val ACTION_OPEN_SOS = "app.aldebex.senior.OPEN_SOS"
        const val ACTION_OPEN_TODAY = "app.aldebex.senior.OPEN_TODAY"
        const val ACTION_OPEN_WHO_SEES = "app.aldebex.senior.OPEN_WHO_SEES"
    }
}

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

    // The startSafe parameter only seeds the remembered flag. Later values passed in are ignored,
    // and only the onOpenNormal callback can clear the flag.
    if (safe) {
        // セーフモードでは構成の購読を起こさず、読めなければ既定値。
        val safeBlueprint = remember {
            // Read once, with no key, while the safe branch stays composed. A null mirror falls
            // back to DEFAULT_BLUEPRINT.
            container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT
        }
        // Keyed by theme. Since the safe blueprint is fixed, this runs once per entry into the
        // safe branch.
        LaunchedEffect(safeBlueprint.theme) { systemBars(safeBlueprint.theme) }
        CompositionLocalProvider(
            LocalContainer provides container,
            LocalAddressForm provides safeBlueprint.addressForm,
        ) {
            AldebexTheme(safeBlueprint) {
                // Remembered on container and intents so SafeHomeScreen gets a stable callback.
                // The lambda writes the remembered safe state through its delegate.
                val onOpenNormal: (Boolean) -> Unit = remember(container, intents) {
                    { openSos ->
                        // 通常モードに戻る前にクラッシュの記録を消す。
                        CrashGuard.clear(container.mirror)
                        // This is written before safe is cleared. The normal branch's AppNavHost
                        // then finds the SOS intent already waiting in the flow when it starts
                        // collecting.
                        if (openSos) intents.value = Intent("app.aldebex.senior.OPEN_SOS")
                        // Clearing the flag recomposes AldebexRoot into the normal branch. The
                        // config and settings flows are only collected from that point on.
                        safe = false
                    }
                }
                SafeHomeScreen(onOpenNormal)
            }
        }
        // The early return keeps every normal-mode flow collection below from starting while in
        // safe mode.
        return
    }

    // Seeding from the mirror lets the first frame use the last known theme instead of the default
    // while the config flow has not yet emitted.
    val blueprint by container.config.blueprint.collectAsStateWithLifecycle(
        initialValue = container.mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT,
    )
    // The null initial value is the loading signal checked below. It stays null until the settings
    // flow first emits.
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
                // Remembered without a key, so the start destination is fixed by the first loaded
                // settings. A later change to onboardingDone does not change the NavHost's start.
                val startDestination = remember {
                    if (loaded.onboardingDone) HomeRoute else OnboardingRoute
                }
                // The SOS button setting from loaded settings is provided to every screen inside
                // the navigation host.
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
    // Example: with MemberRoute("a") on top, opening MemberRoute("b") pops "a" and then pushes
    // "b". Opening MemberRoute("a") pops nothing, and launchSingleTop keeps a single copy.
    val top = currentBackStackEntry
    if (top != null && top.destination.hasRoute(R::class)) {
        val arguments = top.arguments ?: Bundle()
        // The destination's declared NavTypes are needed so that decodeArguments can read the
        // Bundle back into an R instance for comparison.
        val typeMap: Map<String, NavType<*>> = top.destination.arguments.mapValues { it.value.type }
        val current = serializer<R>().decodeArguments(arguments, typeMap)
        // Equality decides the pop, so R should compare by value, as a data class or object does.
        // Otherwise every reopen pops.
        if (current != route) popBackStack()
    }
    navigate(route) { launchSingleTop = true }
}

@Composable
private fun AppNavHost(
    container: AppContainer,
    start: Any,
    intents: MutableStateFlow<Intent?>,
) {
    // A single controller serves every navigation path: taps, intents, voice, prompter requests
    // and SOS.
    val nav = rememberNavController()
    // Reduce motion: skip route animation entirely when the system animator scale is
    // off, with a short cross-fade otherwise.
    val animate = remember { ValueAnimator.areAnimatorsEnabled() }
    // Pushes and pops share these transitions: a 250 ms fade-in and a 200 ms fade-out, or none
    // when animators are disabled.
    val enterT =
        if (animate) fadeIn(tween(250)) else EnterTransition.None
    val exitT =
        if (animate) fadeOut(tween(200)) else ExitTransition.None

    // launchSingleTop stops a second copy of the same destination from stacking when it is already
    // on top.
    val go: (Any) -> Unit = { route ->
        nav.navigate(route) { launchSingleTop = true }
    }

    // An empty stack returns to Home rather than closing the app.
    val goBack: () -> Unit = {
        if (!nav.popBackStack()) {
            // When popBackStack reports that nothing was popped, Home is pushed instead.
            nav.navigate(HomeRoute)
        }
    }

    // Pressing Home pops the whole stack back to Home (one gesture from anywhere).
    val goHome: () -> Unit = { popToHome(nav) }

    // Home-press counter; Home consumes it.
    val homePresses = remember { mutableIntStateOf(0) }

    // Provided to every screen: SOS is the one-press emergency entry point, Home pops to
    // Home.
    val actions = remember {
        // Remembered without keys, so both lambdas keep the nav and container of the first
        // composition. The press is recorded with the sos component before the SOS screen opens.
        AppActions(
            onSos = {
                container.sos.press(SosTrigger.BUTTON)
                nav.navigate(SosRoute) { launchSingleTop = true }
            },
            onHome = goHome,
        )
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Intents handed over by the Activity drive navigation while the screen is started.
    LaunchedEffect(nav, lifecycle) {
        // Collection pauses while the screen is below STARTED and resumes when it is started
        // again.
        // On the main dispatcher, so the navigation after the collector's settings read stays on
        // the main thread.
        withContext(Dispatchers.Main.immediate) {
        // Each restart at STARTED re-collects the StateFlow, which hands the collector its current
        // value again. The collector also gets the flow itself and the Home-press counter.
        intents.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
            .collect(LaunchIntentCollector(intents, go, nav, container, homePresses))
        }
    }

    val voiceFirst = container.voiceFirst

    // Tell voice which screen is showing whenever the back stack changes.
    LaunchedEffect(nav) {
        // currentBackStackEntryFlow emits the current entry on collection and again after every
        // back stack change.
        nav.currentBackStackEntryFlow.collect(ScreenSpotCollector(voiceFirst))
    }

    // Voice is shown again each time the activity starts.
    DisposableEffect(lifecycle, voiceFirst) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) {
                // Fires on every ON_START, including the first after composition, not only when
                // returning from the background.
                voiceFirst.onShown()
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle or voiceFirst key changes or AppNavHost
        // leaves composition, so observers never pile up.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Voice navigation reuses the same Home, Back and route actions as taps.
    LaunchedEffect(nav) {
        // The collector receives the same goHome, goBack and go lambdas used by taps.
        container.voiceNavigation.collect(VoiceScreenCollector(goHome, goBack, go))
    }

    // Only a granted callback may lead to onMicTap().
    val requestSpokenVoicePermission =
        rememberPermissionRequest { granted ->
            if (granted) voiceFirst.onMicTap()
        }

    LaunchedEffect(voiceFirst) {
        // The permission launcher is passed in, so a voice event can trigger the permission
        // request. Only its granted callback reaches onMicTap.
        voiceFirst.events.collect(VoiceEventCollector(requestSpokenVoicePermission, container, nav))
    }

    // Requests from the prompter are shown in the navigation tree, on the main thread whichever
    // thread prompted.
    LaunchedEffect(Unit) {
        // openItem keeps at most one family request on top: a request for a different commandId
        // replaces the one showing, and a repeat of the same id does not stack.
        container.prompter.requests.collect { commandId ->
            withContext(Dispatchers.Main.immediate) { nav.openItem(FamilyRequestRoute(commandId)) }
        }
    }

    // A restored SOS takes precedence over the start screen; the read is bounded so it
    // cannot block startup.
    LaunchedEffect(Unit) {
        // Waits up to 3,000 ms for an SOS that restore brought back (a fresh press opens the SOS
        // screen itself). A timeout gives null, so the start screen stays.
        val restored = withTimeoutOrNull(3_000) { container.sos.restored.first { it != null } }
        // first returns at once if a restored value is already present. Otherwise it suspends
        // until one appears, and withTimeoutOrNull cancels the wait after 3,000 ms.
        if (restored != null) {
            // go uses launchSingleTop, so if an SOS intent already opened the SOS screen, this
            // does not push a second copy.
            go(SosRoute)
        }
    }
    // Remembered without keys, so screens reading LocalLabelSpeaker get a stable callback that
    // reads labels aloud through container.speech.
    val onLabel: (String) -> Unit = remember { { label: String -> container.speech.say(label) } }

    CompositionLocalProvider(
        LocalAppActions provides actions,
        LocalLabelSpeaker provides onLabel,
    ) {
        appNavHostContent(
            voice = voiceFirst,
            container = container,
            nav = nav,
            start = start,
            enter = enterT,
            exit = exitT,
            go = go,
            back = goBack,
            homePresses = homePresses,
        )
    }
}

/**
 * Lays out the route table and the voice UI. All screen navigation goes through the go and back
 * lambdas from AppNavHost, except for the explicit popUpTo rules on some routes.
 */
@Composable
private fun appNavHostContent(
    voice: VoiceFirst, container: AppContainer, nav: NavHostController,
    start: Any, enter: EnterTransition, exit: ExitTransition,
    go: (Any) -> Unit, back: () -> Unit, homePresses: MutableIntState,
) {
    // One column: the navigation stage on top, the voice bar docked below.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the navigation stage whatever height the VoiceBar leaves below it.
        Box(Modifier.weight(1f)) {
            NavHost(
                nav, start,
                enterTransition = { enter }, exitTransition = { exit },
                popEnterTransition = { enter }, popExitTransition = { exit },
            ) {
                composable<HomeRoute> { homeEntry(go, homePresses, it) }
                // Onboarding either continues to permissions (replacing itself) or opens the gift.
                composable<OnboardingRoute> {
                    OnboardingScreen({
                        // Popping OnboardingRoute inclusively means Back from permissions does not
                        // return to onboarding.
                        nav.navigate(PermissionsRoute(fromOnboarding = true)) {
                            popUpTo(OnboardingRoute) { inclusive = true }
                        }
                    }, { go(GiftRoute()) }, back)
                }
                composable<GiftRoute> { giftEntry(back, nav, it) }
                // With fromOnboarding, popUpTo(0) inclusive clears the whole stack, so Home
                // becomes the only entry. Otherwise done just goes back.
                composable<PermissionsRoute> {
                    val r = it.toRoute<PermissionsRoute>()
                    // Coming from onboarding, clear the whole back stack and land on Home.
                    PermissionsScreen(
                        onboarding = r.fromOnboarding,
                        done = { if (r.fromOnboarding) nav.navigate(HomeRoute) { popUpTo(0) { inclusive = true } } else back() },
                    )
                }
                composable<MoreRoute> { MoreScreen(navigate = go, onBack = back) }
                composable<AppsRoute> { AppsScreen(onBack = back) }
                composable<CallsRoute> { CallsScreen(go, back) }
                composable<ContactEditRoute> {
                    ContactEditScreen(it.toRoute<ContactEditRoute>().id, back)
                }
                composable<MessageRoute> {
                    MessageScreen(it.toRoute<MessageRoute>().contactId, back)
                }
                composable<MedsRoute> { MedsScreen(go, back) }
                composable<MedEditRoute> { MedEditScreen(it.toRoute<MedEditRoute>().id, back) }
                composable<ReminderEditRoute> {
                    ReminderEditScreen(it.toRoute<ReminderEditRoute>().id, back)
                }
                composable<TodayRoute> { TodayScreen(back) }
                composable<ReaderRoute> { ReaderScreen(back) }
                composable<AssistantRoute> {
                    // popUpTo(HomeRoute), not inclusive, removes the assistant and anything else
                    // above Home before pushing r. Back from r then lands on Home.
                    AssistantScreen(
                        navigate = { r -> nav.navigate(r) { popUpTo(HomeRoute) } },
                        onBack = back,
                    )
                }
                composable<SosRoute> { SosScreen(back) }
                composable<CircleRoute> { CircleScreen(go, back) }
                composable<LinkCodeRoute> { linkCodeEntry(back, nav, it) }
                composable<LinkRequestRoute> {
                    LinkRequestScreen(it.toRoute<LinkRequestRoute>().linkId, back)
                }
                composable<MemberRoute> {
                    MemberScreen(it.toRoute<MemberRoute>().linkId, back)
                }
                composable<WhoSeesRoute> { WhoSeesScreen(go, back) }
                composable<ActivityRoute> { ActivityScreen(back) }
                composable<FamilyRequestRoute> {
                    val id = it.toRoute<FamilyRequestRoute>().commandId
                    // The command id is decoded once and reused for the photo capture route.
                    FamilyRequestScreen(id, { openPhotoCapture(nav, id) }, back)
                }
                composable<PhotoCaptureRoute> {
                    PhotoCaptureScreen(it.toRoute<PhotoCaptureRoute>().commandId, back)
                }
                composable<ProposalRoute> {
                    ProposalScreen(it.toRoute<ProposalRoute>().proposalId, back)
                }
                composable<AlbumRoute> { AlbumScreen(go, back) }
                composable<MessageViewRoute> {
                    MessageViewScreen(it.toRoute<MessageViewRoute>().messageId, back)
                }
                composable<SettingsRoute> { settingsEntry(go, back, nav, it) }
                composable<HistoryRoute> { HistoryScreen(back) }
                composable<WhyRoute> { WhyScreen(back) }
                composable<ExitRoute> { ExitScreen(back) }
                composable<AboutRoute> { AboutScreen(back) }
                composable<NameRoute> { NameScreen(back) }
                // Debug builds only.
                if (BuildConfig.DEBUG) composable<DebugRoute> { DebugScreen(back) }
            }
            // The voice question sheet sits at the bottom of the stage, over the NavHost.
            VoiceQuestionSheet(voice, modifier = Modifier.align(Alignment.BottomCenter))
        }
        // The bar is docked under the stage and shows container.captions.caption.
        VoiceBar(voice, container.captions.caption)
    }
}

/**
 * Home's entry. It is the only route whose back press is swallowed.
 */
@Composable
private fun AnimatedContentScope.homeEntry(
    go: (Any) -> Unit,
    homePresses: MutableIntState,
    entry: NavBackStackEntry,
) {
    // 最上段（戻り先なし）。戻るボタンで何か起きないよう黙って受け止める。
    BackHandler(true) {}
    // The counter is read through intValue, so every change recomposes HomeScreen with the new
    // count.
    HomeScreen(navigate = go, homePresses = homePresses.intValue)
}

@Composable
private fun AnimatedContentScope.giftEntry(
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // The code comes from the GiftRoute arguments and is handed to GiftScreen as its initial
    // value.
    val obj = entry.toRoute<GiftRoute>()
    // Remembered on nav so GiftScreen keeps a stable callback across recompositions.
    val onDone = remember(nav) {
        { configured: Boolean ->
            if (configured) {
                // A configured gift goes straight to Home, clearing everything above it, or the
                // whole stack if Home is absent.
                popToHome(nav)
            } else {
                nav.navigate(OnboardingRoute) {
                    // Popping GiftRoute inclusively means Back from onboarding does not reopen the
                    // gift screen.
                    popUpTo<GiftRoute> {
                        inclusive = true
                    }
                }
            }
        }
    }
    GiftScreen(onBack = back, onApplied = onDone, initialCode = obj.code)
}

@Composable
private fun AnimatedContentScope.linkCodeEntry(
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Same rule as openItem, limited to LinkRequestRoute. The pop happens only when a link request
    // for a different linkId is on top.
    val onOpen = remember(nav) {
        { id: String ->
            val navTarget = LinkRequestRoute(linkId = id)
            val current = nav.currentBackStackEntry
            if (
                current != null &&
                current.destination.hasRoute<LinkRequestRoute>() &&
                current.toRoute<LinkRequestRoute>() !=
                navTarget
            ) {
                nav.popBackStack()
            }
            nav.navigate(navTarget) { launchSingleTop = true }
        }
    }
    LinkCodeScreen(onBack = back, onRequest = onOpen)
}

// 撮影画面へ進み、ホームより上に積まれた画面は閉じる。
private fun openPhotoCapture(nav: NavHostController, id: String) {
    // Example: the stack Home, FamilyRequest(x) becomes Home, PhotoCapture(x), so Back from
    // capture returns to Home.
    nav.navigate(PhotoCaptureRoute(id)) {
        popUpTo(HomeRoute)
    }
}

@Composable
private fun AnimatedContentScope.settingsEntry(
    go: (Any) -> Unit,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Example: the stack Home, More, Settings becomes Home, Onboarding. Redoing onboarding
    // therefore keeps Home beneath it.
    val onRedo = remember(nav) {
        {
            nav.navigate(OnboardingRoute) {
                popUpTo(HomeRoute)
            }
        }
    }
    SettingsScreen(navigate = go, onBack = back, onRecalibrate = onRedo)
}

/**
 * Branches are tried in order and the first match wins. Routes not listed, such as GiftRoute or
 * OnboardingRoute, fall to OTHER. Several routes share a spot; for example, ContactEditRoute gives
 * CALLS.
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
    // HOME and BACK have no route, so null is returned for them and no route is pushed.
    VoiceScreen.HOME, VoiceScreen.BACK -> null
    VoiceScreen.MEDS -> MedsRoute
    // MessageRoute is built with its default arguments, while the other screens map to object
    // routes.
    VoiceScreen.MESSAGES -> MessageRoute()
    VoiceScreen.TODAY -> TodayRoute
    VoiceScreen.CALLS -> CallsRoute
    VoiceScreen.READER -> ReaderRoute
    VoiceScreen.SETTINGS -> SettingsRoute
    VoiceScreen.FAMILY -> CircleRoute
}

/**
 * getBackStackEntry throws when no HomeRoute entry is on the back stack. The result is therefore
 * true only when Home is somewhere in the stack.
 */
internal fun NavHostController.hasHome(): Boolean = runCatching {
    getBackStackEntry<HomeRoute>()
}.isSuccess

/**
 * Example: Home, Circle, Member pops to Home. If there is no Home, as in Onboarding, Permissions,
 * popBackStack returns false and Home is pushed as the sole entry after the whole stack is
 * cleared.
 */
private fun popToHome(nav: NavHostController) {
    val current = nav.currentDestination
    if (current != null && current.hasRoute<HomeRoute>()) return
    if (!nav.popBackStack(HomeRoute, inclusive = false)) {
        nav.navigate(HomeRoute) {
            popUpTo(0) { inclusive = true }
        }
    }
}
