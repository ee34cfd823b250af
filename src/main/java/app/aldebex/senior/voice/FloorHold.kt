package app.aldebex.senior.voice

/**
 * Lets go of the speech floor taken by [SpeechQueue.holdFloor].
 */
fun interface FloorHold {
    /**
     * CallAnnouncer calls this once, when the call goes idle.
     */
    fun release()
}
