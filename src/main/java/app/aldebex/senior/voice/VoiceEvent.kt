package app.aldebex.senior.voice

/** One-off events of the voice pipeline. */
sealed interface VoiceEvent {
    /**
     * These events carry no data, so one shared instance of each is enough.
     */
    data object StartSos : VoiceEvent
    data object Louder : VoiceEvent
    data object NeedMicPermission : VoiceEvent
}
