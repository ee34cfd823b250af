/*
 * Turns the configured medications, reminders and the current day's dose logs into a live TodayUi
 * stream, and writes each dose answer back to the dose store. A repeating clock flow drives both
 * the date, whose change swaps in a new day's query, and the now value of every snapshot. Times
 * are phrased in spoken Persian in the clock's zone.
 */
package app.aldebex.senior.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.senior.AppContainer
import app.aldebex.senior.reminders.ScheduleMath

import java.time.Instant
import java.time.LocalDateTime

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * لایهٔ نمایش برنامهٔ روز. [TodayPlan] جدول روز را می‌سازد.
 */
class TodayViewModel(private val c: AppContainer) : ViewModel() {

    /** هر نیم‌دقیقه زمان را نو می‌کند. */
    private val tick: Flow<Long> = flow {
        // The loop ends only when its collector is cancelled.
        while (true) {
            emit(c.clock.now())
            // Thirty seconds, so a date change shows up at most about half a minute late.
            delay(30_000)
        }
    }

    /**
     * Eager sharing starts at construction and exposes the blank TodayUi defaults until every
     * combined source has emitted once.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val ui: StateFlow<TodayUi> = run {
        // Date and day start follow tick; a new date rebuilds the day window.
        val zone = c.clock.zone()
        // The tick flow is cold, so this date chain and the combine each run their own loop.
        // distinctUntilChanged restarts the inner flow only on a new date, and flatMapLatest
        // cancels the previous day's flow.
        tick.map { ScheduleMath.dateOf(it, zone) }.distinctUntilChanged().flatMapLatest { date ->
        val start = ScheduleMath.startOfDay(date, zone)
        // The logs window is the 86,400,000 ms (24 hours) after the start of the day.
        combine(
            c.config.medications,
            c.config.reminders,
            c.doses.between(start, start + 86_400_000L),
            tick,
        ) { meds, rems, logs, now ->
            TodayUi(
                title = PersianCalendarNames.weekdayDayMonth(date),
                items = TodayPlan.build(meds.map { it.plan to it.photoPath }, rems, logs, date, zone),
                now = now,
            )
        }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, TodayUi())
    }

    /** ثبت پاسخ مصرف برای همان دارو و همان نوبت. */
    fun log(item: TodayItem, state: DoseState): Job = viewModelScope.launch {
        // Keyed by item id and scheduled time, so the answer attaches to one dose slot. The
        // returned Job lets a caller wait for the write.
        c.doses.record(item.itemId, item.title, item.at, state, DoseSource.SENIOR)
    }

    /**
     * Drops the date and keeps only the local wall time.
     */
    fun timeText(at: Long): String =
        PersianTime.spokenTime(
            LocalDateTime.ofInstant(Instant.ofEpochMilli(at), c.clock.zone()).toLocalTime(),
        )
}
