package app.aldebex.senior.voice

/** The wall clock as a function. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * This is wall-clock time, so it can jump when the device time changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
