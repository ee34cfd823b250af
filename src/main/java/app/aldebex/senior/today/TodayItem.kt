package app.aldebex.senior.today

import app.aldebex.model.DoseState

/**
 * One occurrence in the day plan. [itemId] is the medication or reminder id and [at] the
 * occurrence time in epoch ms — for a medication also the due time its dose logs carry.
 * [state] is the latest logged answer of a medication occurrence; it is null while nothing is
 * logged, and always for appointments and reminders.
 */
data class TodayItem(
    val kind: TodayKind,
    val itemId: String,
    val title: String,
    val subtitle: String?,
    val at: Long,
    val state: DoseState? = null,
    /** The pill colour as "#RRGGBB"; medications only. */
    val color: String? = null,
    /** The medication's reference photo; medications only. */
    val photoPath: String? = null,
) {
    /** Whether the occurrence's time has come at [now]. */
    fun isDue(now: Long): Boolean = at <= now
}
