package app.aldebex.senior.core

/**
 * Source of the current time (epoch millis) and the zone it is shown in.
 */
interface Clock {
    /**
     * Milliseconds since the Unix epoch; localNow() builds on this value.
     */
    fun now(): Long

    /** Wall-clock "now" in this zone. */
    fun localNow(): java.time.LocalDateTime =
        java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(now()), zone())

    /** The phone's zone. */
    fun zone(): java.time.ZoneId = java.time.ZoneId.systemDefault()
}
