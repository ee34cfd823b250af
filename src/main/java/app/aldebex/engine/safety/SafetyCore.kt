package app.aldebex.engine.safety

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Clarification
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId

/**
 * The gate every parsed action passes before it runs. Unclear proposals are clarified; actions of
 * a module that is off are refused; a call is announced with a cancel window; a message or a
 * reminder is read back and needs a yes (two with [ConfirmLevel.DOUBLE]); SOS goes to its own
 * countdown; everything else only reads or moves around and runs at once.
 */
object SafetyCore {

    /** Seconds to stop a call; a person who needs two yeses gets twice as long. */
    private const val CALL_CANCEL_S = 5

    fun decide(p: ActionProposal, ctx: SafetyContext): SafetyDecision {
        p.needsClarification?.let { return SafetyDecision.Clarify(it) }
        if (p.intent == Intent.UNKNOWN) {
            return SafetyDecision.Clarify(
                Clarification(ClarificationKind.NOT_UNDERSTOOD, Prompts.notUnderstood(ctx.addressForm)),
            )
        }
        moduleOf(p)?.let { if (it !in ctx.modules) return SafetyDecision.Refuse(Prompts.moduleOff()) }
        val slots = p.slots
        return when (p.intent) {
            Intent.SOS -> SafetyDecision.Confirm(
                ConfirmKind.CANCEL_WINDOW, Prompts.sos(ctx.sosCountdownS, ctx.addressForm), ctx.sosCountdownS,
            )
            Intent.CALL -> SafetyDecision.Confirm(
                ConfirmKind.CANCEL_WINDOW,
                Prompts.calling(slots.contactName ?: PersianDigits.toPersian(slots.phoneNumber.orEmpty())),
                cancelWindow(ctx),
            )
            Intent.MESSAGE -> SafetyDecision.Confirm(
                yesKind(ctx),
                Prompts.message(slots.contactName ?: PersianDigits.toPersian(slots.phoneNumber.orEmpty()), slots.body),
            )
            Intent.SET_REMINDER -> SafetyDecision.Confirm(yesKind(ctx), Prompts.reminder(slots.atText.orEmpty(), slots.body))
            Intent.OPEN_APP ->
                if (slots.appPackage == null) SafetyDecision.Refuse(Prompts.noSuchApp(slots.appLabel.orEmpty()))
                else SafetyDecision.Execute
            else -> SafetyDecision.Execute
        }
    }

    /** Seconds between announcing a call and dialling; at 0 or less the call goes at once. */
    fun cancelWindow(ctx: SafetyContext): Int =
        if (ctx.confirm == ConfirmLevel.DOUBLE) CALL_CANCEL_S * 2 else CALL_CANCEL_S

    private fun yesKind(ctx: SafetyContext): ConfirmKind =
        if (ctx.confirm == ConfirmLevel.DOUBLE) ConfirmKind.DOUBLE_YES else ConfirmKind.EXPLICIT_YES

    /** The module an action belongs to; null for those every blueprint keeps (SOS, time, help …). */
    private fun moduleOf(p: ActionProposal): ModuleId? = when (p.intent) {
        Intent.CALL -> ModuleId.CALLS
        Intent.MESSAGE, Intent.READ_MESSAGES -> ModuleId.MESSAGES
        Intent.DOSE_TAKEN, Intent.DOSE_SNOOZE, Intent.DOSE_UNSURE -> ModuleId.MEDS
        Intent.READ_TEXT -> ModuleId.READER
        Intent.TODAY -> ModuleId.TODAY
        Intent.NAVIGATE -> when (p.slots.screen) {
            VoiceScreen.CALLS -> ModuleId.CALLS
            VoiceScreen.MESSAGES -> ModuleId.MESSAGES
            VoiceScreen.MEDS -> ModuleId.MEDS
            VoiceScreen.READER -> ModuleId.READER
            VoiceScreen.TODAY -> ModuleId.TODAY
            else -> null
        }
        else -> null
    }
}
