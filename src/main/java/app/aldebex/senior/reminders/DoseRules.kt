package app.aldebex.senior.reminders

import app.aldebex.model.DoseLog
import app.aldebex.model.DoseState

/**
 * The pure dose-log rules: map an answer to a [DoseState], pick the latest-wins
 * current state, and decide whether the implicit `unlogged` entry is written.
 */
object DoseRules {
    /** The answer maps directly to a state: taken / later / unsure. */
    fun stateForAnswer(answer: AlertAnswer): DoseState = when (answer) {
        // No else branch, so every answer needs an explicit mapping here. No answer maps to
        // UNLOGGED, which is only ever the implicit entry.
        AlertAnswer.TAKEN -> DoseState.TAKEN
        AlertAnswer.LATER -> DoseState.LATER
        AlertAnswer.UNSURE -> DoseState.UNSURE
    }

    /** Latest-wins: the current dose state for an occurrence is its most recent entry. */
    fun current(logs: List<DoseLog>): DoseState? = logs.maxByOrNull { it.loggedAt }?.state

    /**
     * Whether the implicit `unlogged` entry should be written for [alertFiredAt]:
     * only if no answer (an entry other than `unlogged`) with `loggedAt >= alertFiredAt`
     * exists.
     */
    fun shouldWriteUnlogged(logs: List<DoseLog>, alertFiredAt: Long): Boolean =
        logs.none { it.loggedAt >= alertFiredAt && it.state != DoseState.UNLOGGED }

    /** Appends a new entry to the occurrence's list (idempotent by id). */
    fun append(logs: List<DoseLog>, entry: DoseLog): List<DoseLog> =
        if (logs.any { it.id == entry.id }) logs else logs + entry
}
