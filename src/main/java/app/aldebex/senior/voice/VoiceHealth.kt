package app.aldebex.senior.voice

/**
 * Which engines are used for speaking and listening right now, each with a line describing it.
 */
data class VoiceHealth(
    val speaking: SpeakSource = SpeakSource.CAPTIONS,
    val speakingLine: String = "",
    val listening: ListenSource = ListenSource.NONE,
    val listeningLine: String = "",
)
