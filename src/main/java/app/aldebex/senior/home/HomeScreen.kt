/*
 * Shows the senior home page by turning the view model's HomeUi into a SeniorHomeState and a set
 * of callbacks for SeniorHomeLayout. Each HomeUi emission is rebuilt into an ordered list of
 * HomeNotice entries, tile badges, message and proposal cards and SOS fields, all in one
 * composition pass. Notice ids are plain strings made from the private constants at the bottom,
 * and onNoticeTap and onChoice decode those same strings to pick a route or a view model call. A
 * HomeView built over the shared scroll state holds the expanded or folded state, which back
 * presses, repeated home presses and the overflow notice all change.
 */
package app.aldebex.senior.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.home.HomeNotice
import app.aldebex.designsystem.home.MessageCard
import app.aldebex.designsystem.home.NoticeChoice
import app.aldebex.designsystem.home.NoticeTone
import app.aldebex.designsystem.home.ProposalCard
import app.aldebex.designsystem.home.SeniorHomeCallbacks
import app.aldebex.designsystem.home.SeniorHomeLayout
import app.aldebex.designsystem.home.SeniorHomeState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AddressForm
import app.aldebex.model.CommandType
import app.aldebex.model.MessageKind
import app.aldebex.model.ModuleId
import app.aldebex.model.Mood
import app.aldebex.model.TileId
import app.aldebex.senior.R
import app.aldebex.senior.nav.AlbumRoute
import app.aldebex.senior.nav.AssistantRoute
import app.aldebex.senior.nav.CallsRoute
import app.aldebex.senior.nav.CircleRoute
import app.aldebex.senior.nav.FamilyRequestRoute
import app.aldebex.senior.nav.LinkRequestRoute
import app.aldebex.senior.nav.MedsRoute
import app.aldebex.senior.nav.MessageRoute
import app.aldebex.senior.nav.MessageViewRoute
import app.aldebex.senior.nav.MoreRoute
import app.aldebex.senior.nav.PermissionsRoute
import app.aldebex.senior.nav.ProposalRoute
import app.aldebex.senior.nav.ReaderRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.nav.WhoSeesRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.sos.SosState
import app.aldebex.senior.sos.sosHeadline
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.LocalSosButton

/**
 * The senior home screen. The shape is the designer's [SeniorHomeLayout], driven by
 * the view model's [HomeUi], which is mapped into a [SeniorHomeState] together with
 * the notices and the tile badges.
 */
@Composable
fun HomeScreen(
    navigate: (Any) -> Unit,
    /** Bumped each time home is opened from the shell; expands reset to collapsed. */
    homePresses: Int = 0,
    vm: HomeViewModel = run {
        val container = LocalContainer.current
        // The viewModel factory lambda runs only when the current ViewModelStoreOwner has no
        // HomeViewModel yet, so the container read above matters only on first creation; later
        // compositions reuse the existing instance.
        viewModel {
            createSavedStateHandle()
            HomeViewModel(container)
        }
    },
) {
    // Collection pauses while the lifecycle is below STARTED, and each new HomeUi recomposes the
    // whole screen, rebuilding notices, state and callbacks.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val home = ui.blueprint
    // The SHOMA address form selects the formal string variants for the battery and mood notices.
    val shoma = home.addressForm == AddressForm.SHOMA
    val scroll = rememberScrollState()
    // Keyed on the scroll state, so the same HomeView survives recompositions and is only replaced
    // if a different ScrollState instance appears.
    val homeView = remember(scroll) { HomeView(scroll) }

    // Refresh whenever the screen comes back to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }
    // Hardware back folds the page back instead of leaving home.
    BackHandler(enabled = homeView.expanded) { homeView.fold() }
    // Opening home again from the shell resets the expanded view.
    LaunchedEffect(homePresses) { if (homePresses > 0) homeView.reset() }

    // Every notice in its fixed order.
    val notices = buildList {
        // Only an Active SOS becomes a notice; a Countdown instead feeds countdownSeconds in the
        // state below.
        val sosActive = ui.sos as? SosState.Active
        if (sosActive != null) {
            add(
                HomeNotice(
                    id = N_SOS,
                    text = stringResource(sosHeadline(sosActive)),
                    tone = NoticeTone.DANGER,
                    icon = AldebexIcons.sos,
                ),
            )
        }
        // What the family is asking for: a photo, the location, or a ring.
        for (request in ui.prompts) {
            // The when is exhaustive over CommandType, so adding a command type stops compilation
            // here until it gets a text and icon.
            val (text, icon) = when (request.type) {
                CommandType.REQUEST_PHOTO -> stringResource(
                    R.string.request_photo_notif, request.issuedByName,
                ) to SeniorIcons.camera
                CommandType.REQUEST_LOCATION -> stringResource(
                    R.string.request_location_notif, request.issuedByName,
                ) to AldebexIcons.location
                CommandType.RING -> stringResource(R.string.ring_from, request.issuedByName) to
                    AldebexIcons.location
            }
            // The request id is appended to a prefix, for example "req:" plus "42" gives "req:42",
            // which onNoticeTap splits back into "42".
            add(HomeNotice(id = P_REQUEST + request.id, text = text, tone = NoticeTone.ATTENTION, icon = icon))
        }
        for (pending in ui.linkRequests) {
            add(
                HomeNotice(
                    id = P_LINK + pending.id,
                    text = stringResource(R.string.home_link_requests, pending.memberName),
                    tone = NoticeTone.ATTENTION,
                    icon = AldebexIcons.users,
                ),
            )
        }
        if (ui.locationBlocked) {
            add(
                HomeNotice(
                    id = N_LOCATION,
                    text = stringResource(R.string.home_location_blocked),
                    tone = NoticeTone.ATTENTION,
                    icon = AldebexIcons.location,
                ),
            )
        }
        if (ui.batteryNudge) {
            add(
                HomeNotice(
                    id = N_BATTERY,
                    text = stringResource(
                        if (shoma) R.string.home_battery_low_shoma else R.string.home_battery_low,
                    ),
                    tone = NoticeTone.ATTENTION,
                    icon = AldebexIcons.battery,
                ),
            )
        }
        // Shown only for a positive count, and the count is converted with PersianDigits before
        // being placed in the string.
        if (ui.setupIssues > 0) {
            add(
                HomeNotice(
                    id = N_SETUP,
                    text = stringResource(
                        R.string.home_setup_attention,
                        PersianDigits.toPersian(ui.setupIssues),
                    ),
                    tone = NoticeTone.INFO,
                    icon = AldebexIcons.shield,
                ),
            )
        }
        // Needs both the view model's flag and the MOOD module enabled in the blueprint. The
        // choice ids GOOD, OKAY and BAD must equal Mood enum names, because onChoice passes them
        // to Mood.valueOf; "later" is the one id handled separately.
        if (ui.moodVisible && home.isModuleEnabled(ModuleId.MOOD)) {
            add(
                HomeNotice(
                    id = N_MOOD,
                    text = stringResource(
                        if (shoma) R.string.home_mood_question_shoma else R.string.home_mood_question,
                    ),
                    tone = NoticeTone.INFO,
                    icon = AldebexIcons.heart,
                    choices = listOf(
                        NoticeChoice("GOOD", stringResource(R.string.mood_good), SeniorIcons.smile),
                        NoticeChoice("OKAY", stringResource(R.string.mood_okay), SeniorIcons.neutral),
                        NoticeChoice("BAD", stringResource(R.string.mood_bad), SeniorIcons.sad),
                        NoticeChoice("later", stringResource(R.string.mood_later), null),
                    ),
                ),
            )
        }
    }

    val photoLabel = stringResource(R.string.message_card_photo)
    val voiceLabel = stringResource(R.string.message_card_voice)
    // Only the first proposal is shown as a card; onProposal looks up the first one again from the
    // ui captured for this composition.
    val firstProposal = ui.proposals.firstOrNull()
    val baseState = SeniorHomeState.at(ui.now, ui.battery.percent)
    // The expanded HomeView lifts the caption limit to Int.MAX_VALUE lines, while folded it stays
    // at two. The SOS acknowledgement line joins names with an Arabic comma and a space and
    // becomes null when the list is empty, so no line is shown.
    val state = baseState.copy(
        charging = ui.battery.charging,
        online = ui.online,
        // Voice-first shows no written caption; otherwise the composed caption is rendered.
        caption = if (AldebexTheme.tokens.voice.voiceFirst) null else ui.caption,
        card = firstProposal?.let { ProposalCard(it.proposal.createdByName, it.summary) },
        cardMessage = ui.message?.let { newest ->
            MessageCard(
                fromName = newest.message.fromName,
                preview = when (newest.message.kind) {
                    // A text message with null text gives an empty preview rather than failing.
                    MessageKind.TEXT -> newest.message.text.orEmpty()
                    MessageKind.PHOTO -> photoLabel
                    MessageKind.VOICE -> voiceLabel
                },
            )
        },
        viewers = ui.viewers.map { it.name },
        countdownSeconds = (ui.sos as? SosState.Countdown)?.secondsLeft,
        sosButtonEnabled = LocalSosButton.current,
        voiceFirst = AldebexTheme.tokens.voice.voiceFirst,
        ackText = (ui.sos as? SosState.Active)?.ackNames?.takeIf { it.isNotEmpty() }
            ?.joinToString("\u060C "),
        badges = buildMap {
            // Badges are added only for positive counts; the same unread count labels both the
            // ALBUM and FAMILY tiles.
            if (ui.medsDue > 0) put(TileId.MEDS, PersianDigits.toPersian(ui.medsDue))
            if (ui.unread > 0) {
                put(TileId.ALBUM, PersianDigits.toPersian(ui.unread))
                put(TileId.FAMILY, PersianDigits.toPersian(ui.unread))
            }
        },
        notices = notices,
        hasMore = true,
        moreLabel = stringResource(R.string.home_more),
        maxLines = if (homeView.expanded) Int.MAX_VALUE else 2,
    )
    // Tile and notice taps either navigate or call the view model; no callback changes state here
    // directly except through HomeView and vm.
    val callbacks = SeniorHomeCallbacks(
        onTile = { tile ->
            navigate(
                when (tile) {
                    // An exhaustive mapping of every TileId to its route, so a new tile fails
                    // compilation until it is routed.
                    TileId.CALL -> CallsRoute
                    TileId.MESSAGE -> MessageRoute()
                    TileId.MEDS -> MedsRoute
                    TileId.TODAY -> TodayRoute
                    TileId.READ -> ReaderRoute
                    TileId.ALBUM -> AlbumRoute
                    TileId.FAMILY -> CircleRoute
                    TileId.MORE -> MoreRoute
                },
            )
        },
        onAssistant = { navigate(AssistantRoute) },
        onSos = {
            vm.onSos()
            navigate(SosRoute)
        },
        onSosCancel = { vm.onSosCancel() },
        onProposal = { ui.proposals.firstOrNull()?.let { navigate(ProposalRoute(it.proposal.id)) } },
        onMessage = { ui.message?.let { navigate(MessageViewRoute(it.message.id)) } },
        onWhoSees = { navigate(WhoSeesRoute) },
        onMore = { navigate(MoreRoute) },
        onNoticeTap = { id ->
            when {
                // The one id matched here that this screen never adds to its own notice list;
                // tapping it unfolds the page.
                id == "home.overflow" -> homeView.unfold()
                // Exact ids are tested before the prefix checks, and with no else branch any other
                // id, such as a tap on the mood notice body, does nothing.
                id == N_SOS -> navigate(SosRoute)
                // The battery notice is dismissed in place rather than opening a screen.
                id == N_BATTERY -> vm.onDismissBattery()
                // Setup issues and a blocked location both lead to the same permissions screen.
                id == N_SETUP -> navigate(PermissionsRoute())
                id == N_LOCATION -> navigate(PermissionsRoute())
                // removePrefix recovers the raw id, so "req:42" navigates with "42"; the link
                // branch works the same way with "link:".
                id.startsWith(P_REQUEST) -> navigate(FamilyRequestRoute(id.removePrefix(P_REQUEST)))
                id.startsWith(P_LINK) -> navigate(LinkRequestRoute(id.removePrefix(P_LINK)))
            }
        },
        onChoice = { noticeId, choiceId ->
            if (noticeId == N_MOOD) {
                // Mood.valueOf throws IllegalArgumentException for any id that is not a Mood name,
                // so the choice ids above must keep matching the enum.
                if (choiceId == "later") vm.onMoodLater() else vm.onMood(Mood.valueOf(choiceId))
            }
        },
    )

    // The layout scrolls with the same ScrollState that HomeView was built on, which lets HomeView
    // act on the scroll position when folding or resetting.
    SeniorHomeLayout(
        home = home,
        state = state,
        callbacks = callbacks,
        modifier = Modifier
            .fillMaxSize()
            .background(AldebexTheme.colors.background)
            .safeDrawingPadding(),
        scrollState = scroll,
    )
}

/**
 * Ids for notices that appear at most once; they must differ from each other and must not start
 * with either prefix below, or onNoticeTap would match the wrong branch.
 */
private const val N_BATTERY = "battery"
private const val N_MOOD = "mood"
private const val N_SOS = "sos"
private const val N_SETUP = "setup"
private const val N_LOCATION = "location"
/**
 * Prefixes for notices repeated once per item, followed by that item's id; the colon keeps them
 * from colliding with the single-notice ids.
 */
private const val P_REQUEST = "req:"
private const val P_LINK = "link:"
