package app.aldebex.engine.safety

import app.aldebex.engine.voice.Intent
import app.aldebex.model.AddressForm

/**
 * One confirmation dialogue for a [SafetyDecision.Confirm], one answer at a time. Immutable: a
 * second question comes back as [Step.AskAgain] with the flow that awaits it.
 *
 *  - [ConfirmKind.CANCEL_WINDOW]: a yes or the window running out lets the action go; a no stops it.
 *  - [ConfirmKind.EXPLICIT_YES]: only a yes lets it go; a no or silence stops it.
 *  - [ConfirmKind.DOUBLE_YES]: the first yes asks "are you sure?"; only the second yes lets it go.
 */
class ConfirmationFlow(
    private val decision: SafetyDecision.Confirm,
    private val addressForm: AddressForm,
    /** Yes answers already given. */
    val yesCount: Int = 0,
) {
    sealed interface Step {
        data object Proceed : Step
        data object Abort : Step
        /** Ask [prompt] and pass the answer to [next]. */
        data class AskAgain(val prompt: String, val next: ConfirmationFlow) : Step
    }

    /** The person answered: [Intent.CONFIRM_YES] or anything else, which counts as no. */
    fun onAnswer(answer: Intent): Step {
        if (answer != Intent.CONFIRM_YES) return Step.Abort
        return if (decision.kind == ConfirmKind.DOUBLE_YES && yesCount == 0) {
            Step.AskAgain(Prompts.areYouSure(addressForm), ConfirmationFlow(decision, addressForm, yesCount + 1))
        } else {
            Step.Proceed
        }
    }

    /** No answer came in time: only a cancel window goes ahead. */
    fun onTimeout(): Step =
        if (decision.kind == ConfirmKind.CANCEL_WINDOW) Step.Proceed else Step.Abort
}
