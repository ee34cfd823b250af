package app.aldebex.senior.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.CheckState
import app.aldebex.model.Mood
import app.aldebex.model.SetupCheck
import app.aldebex.model.SosTrigger
import app.aldebex.senior.AppContainer
import app.aldebex.senior.reminders.ScheduleMath
import app.aldebex.senior.today.TodayPlan
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Senior view-model: folds every store and status flow the home screen observes
 * (mood card, charging nudge, blocked banner, SOS state, incoming proposal cards, unread care
 * message) into one [HomeUi].
 */
class HomeViewModel(private val c: AppContainer) : ViewModel() {

    private val _ui = MutableStateFlow(HomeUi())
    val ui: StateFlow<HomeUi> = _ui.asStateFlow()

    /** Current instant, re-emitted on every minute boundary. */
    private val minute: Flow<Long> = flow {
        while (true) {
            val now = c.clock.now()
            emit(now)
            // Sleeps only to the next whole minute, so ticks stay aligned to the clock. For
            // example, now = 125_000 waits 55_000 ms and the next tick is at 180_000.
            delay(60_000L - now % 60_000L)
        }
    }

    init {
        collect(c.config.blueprint) { ui, v -> ui.copy(blueprint = v) }
        // The tick value is ignored; the local time is read fresh from the clock.
        collect(minute) { ui, _ -> ui.copy(now = c.clock.localNow()) }
        collect(c.deviceStatus.battery()) { ui, v -> ui.copy(battery = v) }
        collect(c.deviceStatus.online()) { ui, v -> ui.copy(online = v) }
        collect(c.proposals.awaiting) { ui, v -> ui.copy(proposals = v) }
        collect(c.messages.latestUnread) { ui, v -> ui.copy(message = v) }
        collect(c.messages.unreadCount) { ui, v -> ui.copy(unread = v) }
        collect(c.circle.liveViewers) { ui, v -> ui.copy(viewers = v) }
        collect(c.locationSharing.blocked) { ui, v -> ui.copy(locationBlocked = v) }
        collect(c.sos.state) { ui, v -> ui.copy(sos = v) }
        collect(c.commands.prompts) { ui, v -> ui.copy(prompts = v) }
        collect(c.circle.requests) { ui, v -> ui.copy(linkRequests = v) }
        // Takes the minute ticks so the card's visibility can change with the time of day as well
        // as with stored state.
        collect(c.wellbeing.moodCardVisible(minute)) { ui, v -> ui.copy(moodVisible = v) }
        collect(c.wellbeing.nudgeVisible(c.deviceStatus.battery())) { ui, v ->
            ui.copy(batteryNudge = v)
        }
        collect(dueMeds()) { ui, v -> ui.copy(medsDue = v) }

        // Caption: mirror the caption channel, clearing it once a caption has stood for CAPTION_MS.
        viewModelScope.launch {
            c.captions.caption.collect { text ->
                _ui.update { it.copy(caption = text) }
                // Cancels any pending clear so an older caption's timer can't wipe a newer caption
                // early.
                captionJob?.cancel()
                if (text != null) {
                    captionJob = launch {
                        delay(CAPTION_MS)
                        // Clearing goes through the caption channel, so the collector above also
                        // resets the field to null.
                        c.captions.show(null)
                    }
                }
            }
        }
    }

    private var captionJob: Job? = null

    /** Collects the flow for the VM's lifetime; a failing flow is ignored and leaves its field as it was. */
    private fun <T> collect(flow: Flow<T>, reduce: (HomeUi, T) -> HomeUi) {
        // Each flow runs in its own coroutine, so one failing flow stops updating only its own
        // field.
        viewModelScope.launch { runCatching { flow.collect { v -> _ui.update { reduce(it, v) } } } }
    }

    /** Today's due meds, re-derived when meds / dose logs change or the minute ticks. */
    private fun dueMeds(): Flow<Int> = minute.transformLatest { now ->
        val zone = c.clock.zone()
        val date = ScheduleMath.dateOf(now, zone)
        val start = ScheduleMath.startOfDay(date, zone)
        combine(
            c.config.medications,
            c.doses.between(start, start + DAY_MS),
        ) { meds, logs ->
            val slots = TodayPlan.build(meds.map { it.plan to it.photoPath }, emptyList(), logs, date, zone)
            // Reads the clock again because medication or dose changes re-run this between ticks.
            TodayPlan.dueMeds(slots, c.clock.now())
        }.let { emitAll(it) }
    }

    /** Re-counts setup issues, refreshes location sharing and records when the app was opened. */
    fun onResume() {
        // Counts the critical setup checks that are not OK.
        val relevant = listOf(
            SetupCheck.HOME_ROLE,
            SetupCheck.NOTIFICATIONS,
            SetupCheck.EXACT_ALARMS,
            SetupCheck.FULL_SCREEN_INTENT,
        )
        // Gives 0 to 4. Any state other than OK counts as an issue.
        val issues = relevant.count { c.setupHealth.state(it) != CheckState.OK }
        _ui.update { it.copy(setupIssues = issues) }
        c.locationSharing.refresh()
        viewModelScope.launch {
            val now = c.clock.now()
            c.settings.update { it.copy(lastActiveAt = now) }
        }
    }

    /** The SOS button tap. */
    fun onSos() {
        c.sos.press(SosTrigger.BUTTON)
    }

    fun onSosCancel() {
        c.sos.cancel()
    }

    /** Logs the mood picked on the mood card. */
    fun onMood(mood: Mood) = viewModelScope.launch { c.wellbeing.logMood(mood) }

    /** Snoozes the mood card. */
    fun onMoodLater() = viewModelScope.launch { c.wellbeing.snoozeMood() }

    /** Dismisses the charging nudge. */
    fun onDismissBattery() = viewModelScope.launch { c.wellbeing.dismissNudge() }

    companion object {
        const val DAY_MS = 86_400_000L

        /** How long a caption stays before it is cleared. */
        const val CAPTION_MS = 12_000L
    }
}
