/*
 * Holds one immutable snapshot of what the home screen shows: blueprint, clock, battery,
 * connectivity, family messages and proposals, live viewers, SOS state, prompts, link requests and
 * pending counts.
 */
package app.aldebex.senior.home

import app.aldebex.model.Blueprint
import app.aldebex.model.Command
import app.aldebex.model.Link
import app.aldebex.senior.circle.LiveViewer
import app.aldebex.senior.core.BatteryState
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.family.FamilyMessageItem
import app.aldebex.senior.family.PendingProposal
import app.aldebex.senior.sos.SosState
import java.time.LocalDateTime

/**
 * Every parameter has a default, so HomeUi() is a complete starting state; now is read from the
 * clock at construction, and copy keeps the earlier now unless a new one is passed.
 */
data class HomeUi(
    val blueprint: Blueprint = ConfigRepository.DEFAULT_BLUEPRINT,
    val now: LocalDateTime = LocalDateTime.now(),
    val battery: BatteryState = BatteryState(null, false),
    val online: Boolean = true,
    val caption: String? = null,
    val proposals: List<PendingProposal> = emptyList(),
    val message: FamilyMessageItem? = null,
    val unread: Int = 0,
    val viewers: List<LiveViewer> = emptyList(),
    val locationBlocked: Boolean = false,
    val sos: SosState = SosState.Idle,
    val prompts: List<Command> = emptyList(),
    val linkRequests: List<Link> = emptyList(),
    val moodVisible: Boolean = false,
    val batteryNudge: Boolean = false,
    val setupIssues: Int = 0,
    val medsDue: Int = 0
)
