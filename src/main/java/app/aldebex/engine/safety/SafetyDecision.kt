package app.aldebex.engine.safety

import app.aldebex.engine.voice.Clarification

/** What may happen with a proposal. */
sealed interface SafetyDecision {
    /** Run it now. */
    data object Execute : SafetyDecision

    /** Do not run it; say [message]. */
    data class Refuse(val message: String) : SafetyDecision

    /** Ask first: a piece is missing or unclear. */
    data class Clarify(val clarification: Clarification) : SafetyDecision

    /** Run it only after [kind] of confirmation; [cancelWindowS] is the window's length. */
    data class Confirm(
        val kind: ConfirmKind,
        val prompt: String,
        val cancelWindowS: Int? = null,
    ) : SafetyDecision
}

enum class ConfirmKind {
    /** Announce and go ahead unless stopped within the window; silence lets it run. */
    CANCEL_WINDOW,
    /** Run only after a yes. */
    EXPLICIT_YES,
    /** Run only after a yes and a second yes to "are you sure?". */
    DOUBLE_YES,
}
