/*
 * Keeps at most one pending AlarmManager broadcast per item and slot: slot 0 holds the next
 * scheduled occurrence, and slot 1 holds a follow-up repeat, snooze or timeout. Every arming goes
 * through the private arm pair. It builds a PendingIntent keyed by item id and slot, tries alarm
 * rungs in the order AlarmLadder gives, publishes whether the rung used counts as degraded, and
 * writes an ArmedAlarm record to the mirror. The suspend entry points serialize on a mutex and
 * read live configuration, while the mirror-based methods need no configuration. Cancelling
 * removes both the PendingIntent and the mirror record.
 */
package app.aldebex.senior.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import app.aldebex.model.Schedule
import app.aldebex.senior.MainActivity
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.requestCodeOf
import app.aldebex.senior.data.AlertDao
import app.aldebex.senior.data.ArmedAlarm
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DeviceProtectedStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.math.max

/**
 * Arms AlarmManager wake-ups for medication and reminder schedules, follow-up repeats,
 * snoozes and timeouts through [AlarmLadder]. Every armed alarm is mirrored into the
 * device-protected store so it can be re-armed from there.
 */
class AlarmScheduler(
    private val context: Context,
    private val config: ConfigRepository,
    private val alerts: AlertDao,
    private val mirror: DeviceProtectedStore,
    private val clock: Clock,
) {
    /**
     * May be null; then arm returns before writing any mirror record, so nothing is armed or
     * recorded, though cancel still clears mirror records.
     */
    private val am: AlarmManager? = context.getSystemService(AlarmManager::class.java)
    /**
     * Taken only by rescheduleAll and armNextAfter; the non-suspend methods that arm or cancel do
     * not take it.
     */
    private val mutex = Mutex()

    /**
     * Reflects only the most recent arm call, so one successful non-degraded arm resets it to
     * false.
     */
    private val _degraded = MutableStateFlow(false)
    val degraded: StateFlow<Boolean> = _degraded

    /** Whether the OS lets us use exact alarms. */
    fun canScheduleExact(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am?.canScheduleExactAlarms() == true else true

    /**
     * Re-arms every enabled schedule with catch-up, cancelling any armed alarm whose item
     * is gone or disabled.
     */
    suspend fun rescheduleAll() = mutex.withLock {
        val now = clock.now()
        val meds = config.medicationsNow().filter { it.plan.enabled }
        val reminders = config.remindersNow().filter { it.enabled }

        // Any mirrored item not enabled in the current configuration loses both slots and all its
        // mirror records, including a pending snooze or repeat.
        val liveIds = (meds.map { it.plan.id } + reminders.map { it.id }).toSet()
        for (itemId in mirror.armedAlarms().map { it.itemId }.distinct()) {
            if (itemId !in liveIds) cancelItem(itemId)
        }

        // With catchUp, a missed occurrence from the last hour that has no alert record fires 3
        // seconds from now instead of arming the next occurrence.
        for (m in meds) {
            armNextLocked("MED", m.plan.id, m.plan.schedule, m.plan.name, m.plan.dose, now, catchUp = true)
        }
        for (r in reminders) {
            armNextLocked("REM", r.id, r.schedule, r.title, r.note, now, catchUp = true)
        }
    }

    /**
     * Arms the next occurrence of [itemId] strictly after [after], if the item still exists
     * and is enabled.
     */
    suspend fun armNextAfter(kind: String, itemId: String, after: Long) {
        mutex.withLock {
            // Any kind other than "MED" is looked up among reminders.
            if (kind == "MED") {
                // Returning here leaves whatever is already armed for the item untouched.
                val m = config.medicationsNow().firstOrNull { it.plan.id == itemId && it.plan.enabled } ?: return
                armNextLocked(kind, itemId, m.plan.schedule, m.plan.name, m.plan.dose, after, catchUp = false)
            } else {
                val r = config.remindersNow().firstOrNull { it.id == itemId && it.enabled } ?: return
                armNextLocked(kind, itemId, r.schedule, r.title, r.note, after, catchUp = false)
            }
        }
    }

    /**
     * Callers must hold the mutex.
     */
    private suspend fun armNextLocked(
        kind: String,
        itemId: String,
        schedule: Schedule,
        title: String,
        subtitle: String?,
        after: Long,
        catchUp: Boolean,
    ) {
        val now = clock.now()
        if (catchUp) {
            for (occ in recentOccurrences(schedule, now)) {
                // Only the first unalerted occurrence in list order is armed, with yesterday's
                // before today's. For example, at 09:40 with a 09:00 occurrence and no alert, the
                // alarm fires at 09:40:03 with dueAt 09:00. Other missed ones wait for a later
                // call.
                if (alerts.get(AlertKind.key(kind, itemId, occ)) == null) {
                    arm(AlarmFire(kind, itemId, occ, 1, "FIRE", title, subtitle, 0), fireAt = now + 3_000L, schedule)
                    return
                }
            }
        }
        // Searching strictly after max(after, now - 1) keeps the result from being in the past. If
        // after is 08:00 and now is 09:40, the search starts just before 09:40.
        val next = ScheduleMath.nextAfter(schedule, max(after, now - 1), clock.zone())
        if (next == null) {
            // No future occurrence — leave it un-armed.
            cancel(itemId, 0)
            return
        }
        arm(AlarmFire(kind, itemId, next, 1, "FIRE", title, subtitle, 0), fireAt = next, schedule)
    }

    /**
     * Re-arms an item strictly after [after] using the copy already in the DE mirror, which
     * carries the schedule needed to schedule forward.
     */
    fun armNextFromMirror(itemId: String, after: Long) {
        // Only slot-0 records are looked up, because follow-ups and snoozes are mirrored with a
        // null schedule.
        val src = mirror.armedAlarms().firstOrNull { it.itemId == itemId && it.slot == 0 } ?: return
        val schedule = src.schedule ?: return
        val next = ScheduleMath.nextAfter(schedule, max(after, clock.now() - 1), clock.zone()) ?: run {
            // Only the slot-0 mirror record is dropped here.
            mirror.removeArmed(itemId, 0)
            return
        }
        // Does not consult configuration, so the item's enabled state is not checked.
        arm(AlarmFire(src.kind, itemId, next, 1, "FIRE", src.title, src.subtitle, 0), next, schedule)
    }

    /** Occurrences from yesterday and today that slipped past within the catch-up window. */
    private fun recentOccurrences(schedule: Schedule, now: Long): List<Long> {
        // Yesterday is included so that an occurrence at 23:50 still counts at 00:20, which is
        // inside the 60-minute window. Both bounds are inclusive.
        val zone = clock.zone()
        val today = ScheduleMath.dateOf(now, zone)
        val candidates = ScheduleMath.occurrencesOn(schedule, today.minusDays(1), zone) +
            ScheduleMath.occurrencesOn(schedule, today, zone)
        return candidates.filter { now - CATCH_UP_WINDOW_MS <= it && it <= now }
    }

    /**
     * Arms the next step of an already-fired alarm's ladder: the following bounded repeat,
     * or the timeout. [fire] is the alarm that just fired (it carries kind/item and action).
     */
    fun armFollowUp(fire: AlarmFire, step: LadderStep) {
        // Both variants use slot 1, so a new follow-up takes the same request code as a pending
        // snooze or repeat. A timeout keeps the attempt of the fire it follows.
        val next = when (step) {
            is LadderStep.Repeat -> fire.copy(attempt = step.attempt, action = "FIRE", slot = 1)
            is LadderStep.Timeout -> fire.copy(action = "TIMEOUT", slot = 1)
        }
        val fireAt = when (step) {
            is LadderStep.Repeat -> step.at
            is LadderStep.Timeout -> step.at
        }
        arm(next, fireAt, schedule = null)
    }

    /** Schedules a single snooze alarm at [at]. */
    fun armSnooze(fire: AlarmFire, at: Long) {
        // Resets attempt to 1 and shares slot 1, so a snooze takes the place of a pending repeat
        // or timeout.
        arm(fire.copy(attempt = 1, action = "FIRE", slot = 1), fireAt = at, schedule = null)
    }

    /** Cancels the pending follow-up/snooze alarm of [itemId]. */
    fun cancelFollowUp(itemId: String) = cancel(itemId, 1)

    /** Cancels every armed alarm of [itemId] (item deleted or disabled). */
    fun cancelItem(itemId: String) {
        // Cancelling by item id alone covers both kinds.
        cancel(itemId, 0)
        cancel(itemId, 1)
        mirror.removeArmedForItem(itemId)
    }

    /**
     * Cold-boot path: re-arms straight from the mirror into AlarmManager. In-window alarms
     * are re-armed at their due time (or shortly after now); older item alarms are advanced
     * to their next occurrence.
     */
    fun rearmFromMirror() {
        val now = clock.now()
        for (r in mirror.armedAlarms()) {
            // A record due within the last hour, or later, is re-armed at max(fireAt, now + 3 s).
            // A record due 30 minutes ago fires 3 seconds from now, and one due tomorrow keeps its
            // time. Older slot-1 records are neither re-armed nor removed.
            if (r.fireAt >= now - CATCH_UP_WINDOW_MS) {
                // The stored schedule is passed through so that forward arming from the mirror
                // still works later.
                arm(AlarmFire.from(r), fireAt = max(r.fireAt, now + 3_000L), r.schedule)
                continue
            }
            if (r.slot == 0) {
                armNextFromMirror(r.itemId, now)
            }
        }
    }

    private fun arm(fire: AlarmFire, fireAt: Long, schedule: Schedule? = null) {
        val am = am ?: return
        // The request code is derived from "itemId#slot", so each item has one PendingIntent per
        // slot. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val pi = PendingIntent.getBroadcast(
            context,
            requestCodeOf("${fire.itemId}#${fire.slot}"),
            fire.toIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val rung = arm(pi, fireAt)
        _degraded.value = AlarmLadder.isDegraded(rung)
        // The mirror record stores the fireAt actually used, which may differ from dueAt after a
        // catch-up or snooze.
        mirror.putArmed(
            ArmedAlarm(
                "${fire.key}#${fire.slot}",
                fire.kind,
                fire.itemId,
                fire.dueAt,
                fire.attempt,
                fireAt,
                fire.title,
                fire.subtitle,
                fire.action,
                fire.slot,
                schedule,
            ),
        )
    }

    /**
     * Rungs are tried in order. A SecurityException moves on to the next rung, and on INEXACT it
     * is rethrown. runCatching turns that exception, or any other one, into an INEXACT result.
     */
    private fun arm(pi: PendingIntent, fireAt: Long): AlarmRung {
        val am = am ?: return AlarmRung.INEXACT
        return runCatching {
            for (rung in AlarmLadder.rungs(canScheduleExact())) {
                try {
                    when (rung) {
                        // setAlarmClock needs a show intent, so the clock rung carries showIntent
                        // rather than the firing broadcast.
                        AlarmRung.ALARM_CLOCK -> am.setAlarmClock(AlarmManager.AlarmClockInfo(fireAt, showIntent()), pi)
                        AlarmRung.EXACT_IDLE -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
                        AlarmRung.INEXACT -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
                    }
                    return@runCatching rung
                } catch (e: SecurityException) {
                    // A rejected rung falls through to the next; the last one gives up.
                    if (rung == AlarmRung.INEXACT) throw e
                }
            }
            AlarmRung.INEXACT
        }.getOrDefault(AlarmRung.INEXACT)
    }

    private fun cancel(itemId: String, slot: Int) {
        // With FLAG_NO_CREATE the lookup returns null rather than creating a PendingIntent. It
        // finds one only if this intent matches the one fire.toIntent built under the same request
        // code.
        val intent = Intent(context, AlarmReceiver::class.java).setAction("app.aldebex.senior.ALARM")
        val pi = PendingIntent.getBroadcast(
            context,
            requestCodeOf("$itemId#$slot"),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        if (pi != null) {
            am?.cancel(pi)
            pi.cancel()
        }
        // The mirror record is removed even when no PendingIntent was found.
        mirror.removeArmed(itemId, slot)
    }

    // The "what to show" activity attached to every clock alarm — never the firing intent.
    private fun showIntent(): PendingIntent =
        PendingIntent.getActivity(
            context,
            7,
            Intent(context, MainActivity::class.java).setAction("app.aldebex.senior.OPEN_TODAY"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Equals 3,600,000 ms. Both the catch-up in recentOccurrences and the cold-boot re-arm use
     * this window.
     */
    companion object {
        /** How far back a missed occurrence is still caught up. */
        const val CATCH_UP_WINDOW_MS = 60L * 60L * 1000L
    }
}
