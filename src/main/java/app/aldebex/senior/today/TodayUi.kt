/*
 * Immutable snapshot of the day screen: heading, planned items and current time.
 */
package app.aldebex.senior.today

data class TodayUi(
    val title: String = "",
    val items: List<TodayItem> = emptyList(),
    val now: Long = 0L,
)
