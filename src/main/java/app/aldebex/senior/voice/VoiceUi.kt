package app.aldebex.senior.voice

/**
 * The voice state shown on screen.
 */
data class VoiceUi(
  val enabled: Boolean = false,
  val listening: Boolean = false,
  val working: Boolean = false,
  val transcript: String? = null,
  /** The live input level for the level meter. */
  val level: Float = 0f,
  /**
   * A pending confirmation shown as a yes/no target. Null when nothing is being asked.
   */
  val question: QuestionUi? = null,
  /** Set by [VoiceFirstAgentUi] around the agent's spoken yes/no question. */
  val confirming: Boolean = false,
  val noVoice: Boolean = false,
)
