package app.aldebex.senior.core

/** The real system clock. */
object SystemClock : Clock {
    /**
     * Wall-clock milliseconds since the epoch. It can jump when the user changes the time.
     */
    override fun now(): Long = System.currentTimeMillis()
}
