package app.aldebex.designsystem.home

import androidx.compose.ui.graphics.vector.ImageVector
import java.time.LocalDateTime

import app.aldebex.model.TileId

/** How much a home notice asks for attention. */
enum class NoticeTone { INFO, ATTENTION, DANGER }

/** One answer offered on a [HomeNotice], with an optional [icon]. */
data class NoticeChoice(val id: String, val label: String, val icon: ImageVector?)

/**
 * A line on the home page that tells the senior something (an alert, a family request, a low
 * battery) or asks them something, answered with its [choices]. [id] comes back in
 * [SeniorHomeCallbacks.onNoticeTap] and [SeniorHomeCallbacks.onChoice].
 */
data class HomeNotice(
    val id: String,
    val text: String,
    val tone: NoticeTone,
    val icon: ImageVector,
    val choices: List<NoticeChoice> = emptyList(),
)

/** A family member's pending change to the senior's setup, waiting for a yes or no. */
data class ProposalCard(val createdByName: String, val summary: String)

/** The newest family message, as its sender and a one-line [preview]. */
data class MessageCard(val fromName: String, val preview: String)

/**
 * Everything the home page shows besides the blueprint's tiles.
 *
 *  - [now] and [batteryPercent] (null when unknown) with [charging] and [online] make the header.
 *  - [caption] is the last spoken line, written out.
 *  - [card] and [cardMessage] are a pending proposal and the newest message.
 *  - [viewers] are the names of family members watching right now.
 *  - [countdownSeconds] is the time left to cancel an SOS; [ackText] names who answered one.
 *  - [sosButtonEnabled] shows the SOS bar; [voiceFirst] leaves the microphone to the app's voice
 *    bar, so the page shows no assistant button of its own.
 *  - [badges] are counts on tiles; [notices] are shown in order, at most [maxLines] of them, the
 *    rest folded into one line that unfolds the page.
 *  - [hasMore] adds the "more" tile, labelled [moreLabel].
 */
data class SeniorHomeState(
    val now: LocalDateTime,
    val batteryPercent: Int?,
    val charging: Boolean = false,
    val online: Boolean = true,
    val caption: String? = null,
    val card: ProposalCard? = null,
    val cardMessage: MessageCard? = null,
    val viewers: List<String> = emptyList(),
    val countdownSeconds: Int? = null,
    val sosButtonEnabled: Boolean = false,
    val voiceFirst: Boolean = false,
    val ackText: String? = null,
    val badges: Map<TileId, String> = emptyMap(),
    val notices: List<HomeNotice> = emptyList(),
    val hasMore: Boolean = false,
    val moreLabel: String = "",
    val maxLines: Int = Int.MAX_VALUE,
) {
    companion object {
        /** The page at [now] with the battery at [batteryPercent], nothing else on it yet. */
        fun at(now: LocalDateTime, batteryPercent: Int?): SeniorHomeState = SeniorHomeState(now, batteryPercent)

        /** The id [SeniorHomeCallbacks.onNoticeTap] gets when the folded notices are tapped. */
        const val OVERFLOW_ID = "home.overflow"
    }
}

/** What the home page's controls do. */
class SeniorHomeCallbacks(
    val onTile: (TileId) -> Unit,
    val onAssistant: () -> Unit,
    val onSos: () -> Unit,
    val onSosCancel: () -> Unit,
    val onProposal: () -> Unit,
    val onMessage: () -> Unit,
    val onWhoSees: () -> Unit,
    val onMore: () -> Unit,
    val onNoticeTap: (id: String) -> Unit,
    val onChoice: (noticeId: String, choiceId: String) -> Unit,
)
