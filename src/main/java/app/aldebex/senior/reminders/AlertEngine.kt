/*
 * Drives reminder alerts through firing, answering, timing out and replay after unlock. When the
 * device is locked, each entry point works from the device-protected mirror: its blueprint, its
 * armed entries and a pending-answer queue. When unlocked, they read and write AlertStateRow
 * records through the DAO, keyed by fire.key. onAlarm records the attempt and arms the next
 * follow-up step, while answer and onTimeout cancel the notification and close the bus entry.
 * drainPendingAnswers replays queued locked-state answers into the tables and dose log once the
 * device is unlocked.
 */
package app.aldebex.senior.reminders

import android.content.Context

import app.aldebex.model.Blueprint
import app.aldebex.model.DoseSource
import app.aldebex.model.DoseState
import app.aldebex.senior.core.Clock
import app.aldebex.senior.data.AlertDao
import app.aldebex.senior.data.AlertStateRow
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.PendingAnswer

/**
 * The whole confirmation state machine, DI-free: decisions live in the alert tables,
 * never in receiver memory.
 */
class AlertEngine(
    private val context: Context,
    private val clock: Clock,
    private val mirror: DeviceProtectedStore,
    private val unlocked: () -> Boolean,
    private val scheduler: () -> AlarmScheduler,
    private val alerts: () -> AlertDao,
    private val doses: () -> DoseRepository,
    private val blueprint: suspend () -> Blueprint,
) {
    /**
     * TIMEOUT actions go to onTimeout; every other action is handled as a reminder firing.
     */
    suspend fun onAlarm(fire: AlarmFire) {
        if (fire.action == "TIMEOUT") {
            onTimeout(fire)
            return
        }

        val now = clock.now()
        if (!unlocked()) {
            // Locked: work from the device-protected mirror; the follow-up ladder still runs.
            val bp = mirror.blueprint() ?: ConfigRepository.DEFAULT_BLUEPRINT
            if (fire.slot == 0) scheduler().armNextFromMirror(fire.itemId, fire.dueAt)
            // Without database access there is no answered check and no row update; the next
            // ladder step comes from the mirror blueprint's repeat settings, or from the default
            // blueprint if the mirror has none.
            val next = AlertLadder.after(fire.attempt, now, bp.reminders.repeat, bp.reminders.repeatIntervalMin)
            scheduler().armFollowUp(fire, next)
            AlertNotifier.show(context, fire)
            return
        }

        val bp = blueprint()
        // On the first slot, arm the next occurrence before handling this one.
        if (fire.slot == 0) scheduler().armNextAfter(fire.kind, fire.itemId, fire.dueAt)

        val dao = alerts()
        val existing = dao.get(fire.key)
        if (existing?.answered == true) return // already answered: the alert stays closed

        // A missing row is created fresh. attempts is set to the fire's attempt number rather than
        // incremented, and lastFiredAt later serves onTimeout as the reference time for the
        // unlogged check.
        val row = (existing ?: AlertStateRow(fire.key, fire.kind, fire.itemId, fire.dueAt))
            .copy(attempts = fire.attempt, lastFiredAt = now)
        dao.put(row)

        val next = AlertLadder.after(fire.attempt, now, bp.reminders.repeat, bp.reminders.repeatIntervalMin)
        scheduler().armFollowUp(fire, next)
        AlertNotifier.show(context, fire)
    }

    suspend fun answer(fire: AlarmFire, answer: AlertAnswer) {
        val now = clock.now()
        // Any answer ends the follow-up ladder for this alert.
        scheduler().cancelFollowUp(fire.itemId)
        AlertNotifier.cancel(context, fire.key)
        AlertBus.close(fire.key)
        // LATER arms a snooze 600_000 ms, ten minutes, after now.
        if (answer == AlertAnswer.LATER) scheduler().armSnooze(fire, now + 600_000L)

        if (!unlocked()) {
            // Locked: the database is unreadable; queue the answer in the mirror instead.
            mirror.addPendingAnswer(PendingAnswer(fire.kind, fire.itemId, fire.title, fire.dueAt, answer.name, now))
            return
        }

        val dao = alerts()
        val row = (dao.get(fire.key)
            ?: AlertStateRow(fire.key, fire.kind, fire.itemId, fire.dueAt, lastFiredAt = now))
            .copy(answered = answer != AlertAnswer.LATER)
        dao.put(row)

        // Only MED alerts write a dose log, with the state mapped from the answer by DoseRules.
        if (fire.kind == "MED") {
            doses().record(fire.itemId, fire.title, fire.dueAt, DoseRules.stateForAnswer(answer), DoseSource.SENIOR, now)
        }
    }

    private suspend fun onTimeout(fire: AlarmFire) {
        val now = clock.now()
        if (!unlocked()) {
            // Locked: queue an unlogged answer, replayed on the next unlock.
            mirror.addPendingAnswer(PendingAnswer(fire.kind, fire.itemId, fire.title, fire.dueAt, DoseState.UNLOGGED.name, now))
            mirror.removeArmed(fire.itemId, 1)
            AlertNotifier.cancel(context, fire.key)
            AlertBus.close(fire.key)
            return
        }

        val dao = alerts()
        val existing = dao.get(fire.key)
        if (existing?.answered == true) { // already answered
            mirror.removeArmed(fire.itemId, 1)
            AlertNotifier.cancel(context, fire.key)
            AlertBus.close(fire.key)
            return
        }

        if (fire.kind == "MED") {
            val logs = doses().forOccurrence(fire.itemId, fire.dueAt)
            // The reference time is the last recorded firing, falling back to dueAt when no row
            // exists.
            if (DoseRules.shouldWriteUnlogged(logs, existing?.lastFiredAt ?: fire.dueAt)) {
                doses().record(fire.itemId, fire.title, fire.dueAt, DoseState.UNLOGGED, DoseSource.AUTO, now)
            }
        }
        // Marking the row answered on timeout stops any later onAlarm for the same key.
        dao.put((existing ?: AlertStateRow(fire.key, fire.kind, fire.itemId, fire.dueAt)).copy(answered = true))
        mirror.removeArmed(fire.itemId, 1)
        AlertNotifier.cancel(context, fire.key)
        AlertBus.close(fire.key)
    }

    /** Replays locked-state answers into the real tables, in list order. */
    suspend fun drainPendingAnswers() {
        if (!unlocked()) return
        val pending = mirror.pendingAnswers()
        if (pending.isEmpty()) return

        val dao = alerts()
        for (answer in pending) {
            // The key is rebuilt from the queued fields because PendingAnswer is built without
            // one.
            val key = AlertKind.key(answer.kind, answer.itemId, answer.dueAt)
            val row = (dao.get(key) ?: AlertStateRow(key, answer.kind, answer.itemId, answer.dueAt, lastFiredAt = answer.at))
                .copy(answered = answer.answer != "LATER")
            dao.put(row)
            if (answer.kind == "MED") {
                // Answer names that are not DoseState names fall back to UNSURE. UNLOGGED entries
                // come only from onTimeout and are attributed to AUTO, matching the unlocked
                // timeout path.
                val state = runCatching { DoseState.valueOf(answer.answer) }.getOrDefault(DoseState.UNSURE)
                val source = if (state == DoseState.UNLOGGED) DoseSource.AUTO else DoseSource.SENIOR
                doses().record(answer.itemId, answer.title, answer.dueAt, state, source, answer.at)
            }
        }
        // The queue is cleared only after every entry is written. If an exception occurs mid-loop,
        // the queue stays intact, and the next drain replays all entries, including those already
        // written.
        mirror.clearPendingAnswers()
    }
}
