package app.aldebex.senior.assistant

import app.aldebex.engine.voice.Candidate

/**
 * Defaults describe the idle screen: nothing heard, no confirm, no candidates, and voice assumed
 * available.
 */
data class AssistantUiState(
    val phase: AssistantPhase = AssistantPhase.IDLE,
    /** What the senior said. */
    val utterance: String? = null,
    val reply: String? = null,
    val confirm: ConfirmUi? = null,
    val candidates: List<Candidate> = emptyList(),
    val recognizerAvailable: Boolean = true,
    val micDenied: Boolean = false,
    val typing: Boolean = false,
    /** Mic level for the LISTENING animation. */
    val level: Float = 0f,
)
