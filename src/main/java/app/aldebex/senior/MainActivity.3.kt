package app.aldebex.senior

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.aldebex.senior.assistant.AssistantScreen
import app.aldebex.senior.calls.CallsScreen
import app.aldebex.senior.calls.ContactEditScreen
import app.aldebex.senior.circle.ActivityScreen
import app.aldebex.senior.circle.CircleScreen
import app.aldebex.senior.circle.LinkRequestScreen
import app.aldebex.senior.circle.MemberScreen
import app.aldebex.senior.circle.WhoSeesScreen
import app.aldebex.senior.family.AlbumScreen
import app.aldebex.senior.family.FamilyRequestScreen
import app.aldebex.senior.family.MessageViewScreen
import app.aldebex.senior.family.PhotoCaptureScreen
import app.aldebex.senior.family.ProposalScreen
import app.aldebex.senior.home.AppsScreen
import app.aldebex.senior.home.MoreScreen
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
import app.aldebex.senior.settings.WhyScreen
import app.aldebex.senior.sos.SosScreen
import app.aldebex.senior.today.TodayScreen
import app.aldebex.senior.voice.VoiceBar
import app.aldebex.senior.voice.VoiceFirst
import app.aldebex.senior.voice.VoiceQuestionSheet

/**
 * Hosts every destination in one graph. Screens receive the shared go and back callbacks, and only
 * flows that must reshape the back stack call nav directly.
 */
@Composable
private fun appNavHostContent(
    voice: VoiceFirst, container: AppContainer, nav: NavHostController,
    start: Any, enter: EnterTransition, exit: ExitTransition,
    go: (Any) -> Unit, back: () -> Unit, homePresses: MutableIntState,
) {
    // One column: the navigation stage on top, the voice bar docked below.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the stage only the height left after VoiceBar is measured, so the bar
        // stays on screen whatever the current destination lays out.
        Box(Modifier.weight(1f)) {
            // The same enter and exit transitions are passed for pop, so going back animates
            // exactly like going forward.
            NavHost(
                nav, start,
                enterTransition = { enter }, exitTransition = { exit },
                popEnterTransition = { enter }, popExitTransition = { exit },
            ) {
                // homePresses belongs to the caller, so its count is not lost when the Home
                // destination leaves composition.
                composable<HomeRoute> { homeEntryContent(go, homePresses, this, it) }
                // Onboarding either continues to permissions (replacing itself) or opens the gift.
                composable<OnboardingRoute> {
                    OnboardingScreen({
                        nav.navigate(PermissionsRoute(fromOnboarding = true)) {
                            // Inclusive removes Onboarding itself, so pressing back on Permissions
                            // cannot return to Onboarding.
                            popUpTo(OnboardingRoute) { inclusive = true }
                        }
                    }, { go(GiftRoute()) }, back)
                }
                composable<GiftRoute> { giftEntryContent(back, nav, this, it) }
                composable<PermissionsRoute> {
                    // fromOnboarding travels as a route argument, so Permissions opened from
                    // anywhere else falls through to back() and returns to whichever screen opened
                    // it.
                    val r = it.toRoute<PermissionsRoute>()
                    // Coming from onboarding, clear the whole back stack and land on Home.
                    PermissionsScreen(
                        onboarding = r.fromOnboarding,
                        done = { if (r.fromOnboarding) nav.navigate(HomeRoute) { popUpTo(0) { inclusive = true } } else back() },
                    )
                }
                composable<MoreRoute> { MoreScreen(go = go, back = back) }
                composable<AppsRoute> { AppsScreen(back = back) }
                composable<CallsRoute> { CallsScreen(go, back) }
                composable<ContactEditRoute> {
                    // toRoute rebuilds the typed route from the back stack entry's arguments, so
                    // the id is the one given at navigate time.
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
                // popUpTo(HomeRoute) without inclusive pops everything above Home, including the
                // Assistant, before pushing the target. The new screen sits directly on Home, and
                // repeated assistant jumps do not pile up on the stack.
                composable<AssistantRoute> {
                    AssistantScreen(
                        navigate = { r -> nav.navigate(r) { popUpTo(HomeRoute) } },
                        back = back,
                    )
                }
                composable<SosRoute> { SosScreen(back) }
                composable<CircleRoute> { CircleScreen(go, back) }
                composable<LinkCodeRoute> { linkCodeEntryContent(back, nav, this, it) }
                composable<LinkRequestRoute> {
                    LinkRequestScreen(it.toRoute<LinkRequestRoute>().linkId, back)
                }
                composable<MemberRoute> {
                    MemberScreen(it.toRoute<MemberRoute>().linkId, back)
                }
                composable<WhoSeesRoute> { WhoSeesScreen(go, back) }
                composable<ActivityRoute> { ActivityScreen(back) }
                composable<FamilyRequestRoute> {
                    // The command id is read once and shared by the screen and the completion
                    // handler, so both act on the same command.
                    val id = it.toRoute<FamilyRequestRoute>().commandId
                    FamilyRequestScreen(id, { familyRequestDone(nav, id) }, back)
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
                composable<SettingsRoute> { settingsEntryContent(go, back, nav, this, it) }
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
        // VoiceBar sits outside the Box, so the question sheet, which is aligned inside the Box
        // over the NavHost, can never cover it.
        VoiceBar(voice, container.captions.caption)
    }
}
