/*
 * Turns intents delivered to the running task into navigation. Each non-null intent from the
 * shared state flow is cleared, then dispatched by action. Custom open actions go to fixed routes,
 * or to item routes keyed by the "id" extra. View intents open a gift route. HOME presses are
 * resolved by LaunchIntents.onHomeButton into popping, resetting, counting a press or nothing.
 */
package app.aldebex.senior

import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import app.aldebex.senior.nav.FamilyRequestRoute
import app.aldebex.senior.nav.GiftRoute
import app.aldebex.senior.nav.HomeRoute
import app.aldebex.senior.nav.LinkRequestRoute
import app.aldebex.senior.nav.MessageViewRoute
import app.aldebex.senior.nav.ProposalRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.nav.WhoSeesRoute
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Maps [Intent]s handed to the running task (the app's own open actions, a gift link,
 * the HOME button) to an in-app route.
 */
internal class LaunchIntentCollector(
    private val intents: MutableStateFlow<Intent?>,
    private val go: (Any) -> Unit,
    private val nav: NavHostController,
    private val container: AppContainer,
    private val homePresses: MutableIntState,
) : FlowCollector<Intent?> {
    override suspend fun emit(value: Intent?) {
        // Null is ignored, including the null this collector writes back when it clears the flow.
        val intent = value ?: return
        // Clear the pending intent so it is handled only once.
        intents.compareAndSet(intent, null)
        // Item actions do nothing when this extra is missing.
        val id = intent.getStringExtra("id")
        when (intent.action) {
            "app.aldebex.senior.OPEN_TODAY" -> go(TodayRoute)
            "app.aldebex.senior.OPEN_PROPOSAL" ->
                id?.let { nav.openItem(ProposalRoute(it)) }
            "app.aldebex.senior.OPEN_REQUEST" ->
                id?.let { nav.openItem(FamilyRequestRoute(it)) }
            "app.aldebex.senior.OPEN_WHO_SEES" -> go(WhoSeesRoute)
            "app.aldebex.senior.OPEN_MESSAGE" ->
                id?.let { nav.openItem(MessageViewRoute(it)) }
            "app.aldebex.senior.OPEN_SOS" -> go(SosRoute)
            "app.aldebex.senior.OPEN_LINK" ->
                id?.let { nav.openItem(LinkRequestRoute(it)) }
            // A gift opens only when giftCode extracts a non-null code from the data URI.
            Intent.ACTION_VIEW ->
                LaunchIntents.giftCode(intent.data)
                    ?.let { nav.openItem(GiftRoute(it)) }
            // HOME is acted on only once the graph has a current destination. Other MAIN intents
            // are ignored.
            Intent.ACTION_MAIN ->
                if (
                    intent.hasCategory(Intent.CATEGORY_HOME) &&
                    nav.currentDestination != null
                ) {
                    // The choice rests on three facts: whether Home is showing, whether Home is on
                    // the back stack, and whether onboarding is done.
                    when (
                        LaunchIntents.onHomeButton(
                            nav.currentDestination?.hasRoute<HomeRoute>() == true,
                            nav.hasHome(),
                            container.onboardingDone(),
                        )
                    ) {
                        HomeButton.POP_TO_HOME -> nav.popBackStack<HomeRoute>(inclusive = false)
                        // popUpTo(0) inclusive empties the whole back stack, so Home becomes the
                        // only entry.
                        HomeButton.RESET_TO_HOME ->
                            nav.navigate(HomeRoute) { popUpTo(0) { inclusive = true } }
                        // Changes the shared counter instead of navigating.
                        HomeButton.DEFAULT_VIEW -> homePresses.intValue += 1
                        HomeButton.STAY -> Unit
                    }
                }
            else -> Unit
        }
    }
}
