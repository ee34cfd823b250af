package app.aldebex.senior.voice

/** Ends the given line when invoked. */
internal class ManagedSpeakerStop1(private val line: ManagedSpeaker.Line) {
    /** Ends the line. */
    suspend operator fun invoke() {
        // Suspends until end returns; unlike voice lookup, its failures reach the caller.
        line.end()
    }
}
