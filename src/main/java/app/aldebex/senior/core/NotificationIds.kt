/*
 * Gives fixed IDs to single notifications and per-key IDs, derived from a string key, in two
 * separate ranges.
 */
package app.aldebex.senior.core

/**
 * Stable notification IDs.
 */
object NotificationIds {
    const val LOCATION_SHARING = 1001
    const val SOS = 1002
    const val RING = 1003
    const val BATTERY = 1004
    /**
     * For a non-negative code, alert IDs fall in 20000–119999, so they stay clear of the fixed IDs
     * and of family's 200000–299999.
     */
    fun alert(key: String) = 20000 + (requestCodeOf(key) % 100_000)
    fun family(key: String) = 200000 + (requestCodeOf(key) % 100_000)
}
