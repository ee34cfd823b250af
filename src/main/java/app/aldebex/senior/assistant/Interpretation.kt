package app.aldebex.senior.assistant

import app.aldebex.engine.safety.SafetyDecision
import app.aldebex.engine.voice.ActionProposal

/** A speech-derived intent and the decision gating it. */
data class Interpretation(
    val proposal: ActionProposal,
    val decision: SafetyDecision,
)
