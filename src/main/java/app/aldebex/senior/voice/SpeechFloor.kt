package app.aldebex.senior.voice

/** Speech-floor coordination: a speak takes a hold on the floor at its priority. */
interface SpeechFloor {
    /**
     * The default CALL sits just below SOS in SpeechPriority.
     */
    fun holdFloor(priority: SpeechPriority = SpeechPriority.CALL): FloorHold
}
