package app.aldebex.senior.voice

/**
 * The voice state shown on screen.
 */
data class VoiceUi(
  val enabled: Boolean = false,
  val listening: Boolean = false,
  val thinking: Boolean = false,
  val partial: String? = null,
  /** The live input level for the level meter. */
  val level: Float = 0f,
  /**
   * A pending confirmation shown as a yes/no target. Null when nothing is being asked.
   */
  val question: QuestionUi? = null,
  val noVoice: Boolean = false,
)
