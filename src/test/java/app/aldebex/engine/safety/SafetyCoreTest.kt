/*
 * Checks SafetyCore.decide, which turns a parsed ActionProposal and a SafetyContext into Execute,
 * Confirm, Clarify or Refuse. It also checks ConfirmationFlow, which steps one Confirm through the
 * senior's answers or silence. The kind of confirmation and its cancel window depend on the intent
 * and on the context's ConfirmLevel. The flow tests then show how each kind reacts to yes, no and
 * timeout.
 */
package app.aldebex.engine.safety

import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Clarification
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.Slots
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.AddressForm
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.ModuleId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyCoreTest {

    /**
     * All modules are on, with single confirmation and a 7-second SOS countdown; the other
     * contexts are copies of this one.
     */
    private val single = SafetyContext(ConfirmLevel.SINGLE, ModuleId.entries.toSet(), AddressForm.SHOMA, sosCountdownS = 7)
    private val double = single.copy(confirm = ConfirmLevel.DOUBLE)
    private val sara = Slots(contactId = "1", contactName = "سارا", phoneNumber = "0912")

    /**
     * Builds a proposal with a fixed confidence of 0.9, so that only the intent and slots vary.
     */
    private fun p(intent: Intent, slots: Slots = Slots()) = ActionProposal(intent, slots, 0.9f)

    @Test
    fun decisionPerKindOfIntentAndConfirmLevel() {
        // Telling the time and opening settings run at once, without any confirmation.
        assertEquals(SafetyDecision.Execute, SafetyCore.decide(p(Intent.TIME), single))
        assertEquals(SafetyDecision.Execute, SafetyCore.decide(p(Intent.NAVIGATE, Slots(screen = VoiceScreen.SETTINGS)), single))

        assertEquals(
            SafetyDecision.Confirm(ConfirmKind.CANCEL_WINDOW, "دارم به سارا زنگ می‌زنم.", 5),
            SafetyCore.decide(p(Intent.CALL, sara), single),
        )
        // DOUBLE confirmation lengthens the call's cancel window from 5 to 10 seconds.
        assertEquals(10, (SafetyCore.decide(p(Intent.CALL, sara), double) as SafetyDecision.Confirm).cancelWindowS)

        // Messages need an explicit yes, which is upgraded to DOUBLE_YES under a DOUBLE level.
        val message = p(Intent.MESSAGE, sara.copy(body = "دیر میام"))
        assertEquals(
            SafetyDecision.Confirm(ConfirmKind.EXPLICIT_YES, "به سارا بگم «دیر میام»؟"),
            SafetyCore.decide(message, single),
        )
        assertEquals(ConfirmKind.DOUBLE_YES, (SafetyCore.decide(message, double) as SafetyDecision.Confirm).kind)
        val reminder = p(Intent.SET_REMINDER, Slots(body = "دارو", at = 1L, atText = "فردا ساعت ۸ صبح"))
        assertEquals(ConfirmKind.EXPLICIT_YES, (SafetyCore.decide(reminder, single) as SafetyDecision.Confirm).kind)

        // SOS is never switched off and counts down by the blueprint's seconds.
        val sos = SafetyCore.decide(p(Intent.SOS), single.copy(modules = emptySet()))
        assertEquals(ConfirmKind.CANCEL_WINDOW, (sos as SafetyDecision.Confirm).kind)
        assertEquals(7, sos.cancelWindowS)
    }

    @Test
    fun unclearProposalsAreClarifiedAndSwitchedOffModulesRefused() {
        val which = Clarification(ClarificationKind.WHICH_CONTACT, "کدام؟")
        assertEquals(
            SafetyDecision.Clarify(which),
            SafetyCore.decide(ActionProposal(Intent.CALL, confidence = 0.5f, needsClarification = which), single),
        )
        // An UNKNOWN intent without its own clarification still gets a NOT_UNDERSTOOD one.
        val unknown = SafetyCore.decide(p(Intent.UNKNOWN), single)
        assertEquals(ClarificationKind.NOT_UNDERSTOOD, (unknown as SafetyDecision.Clarify).clarification.kind)

        val noMeds = single.copy(modules = single.modules - ModuleId.MEDS)
        assertTrue(SafetyCore.decide(p(Intent.NAVIGATE, Slots(screen = VoiceScreen.MEDS)), noMeds) is SafetyDecision.Refuse)
        assertTrue(SafetyCore.decide(p(Intent.DOSE_TAKEN), noMeds) is SafetyDecision.Refuse)
        // Opening another app is refused even with every module on.
        assertTrue(SafetyCore.decide(p(Intent.OPEN_APP, Slots(appLabel = "تلگرام")), single) is SafetyDecision.Refuse)
    }

    @Test
    fun cancelWindowGoesAheadOnSilenceAndStopsOnNo() {
        // A cancel window proceeds on timeout or on yes; only an explicit no aborts it.
        val flow = ConfirmationFlow(SafetyDecision.Confirm(ConfirmKind.CANCEL_WINDOW, "…", 5), AddressForm.SHOMA)
        assertEquals(ConfirmationFlow.Step.Proceed, flow.onTimeout())
        assertEquals(ConfirmationFlow.Step.Proceed, flow.onAnswer(Intent.CONFIRM_YES))
        assertEquals(ConfirmationFlow.Step.Abort, flow.onAnswer(Intent.CONFIRM_NO))
    }

    @Test
    fun explicitYesNeedsAYesAndSilenceStopsIt() {
        // This is the opposite of the cancel window: silence aborts.
        val flow = ConfirmationFlow(SafetyDecision.Confirm(ConfirmKind.EXPLICIT_YES, "…"), AddressForm.SHOMA)
        assertEquals(ConfirmationFlow.Step.Proceed, flow.onAnswer(Intent.CONFIRM_YES))
        assertEquals(ConfirmationFlow.Step.Abort, flow.onAnswer(Intent.CONFIRM_NO))
        assertEquals(ConfirmationFlow.Step.Abort, flow.onTimeout())
    }

    @Test
    fun doubleYesAsksAreYouSureAndOnlyTheSecondYesProceeds() {
        val flow = ConfirmationFlow(SafetyDecision.Confirm(ConfirmKind.DOUBLE_YES, "…"), AddressForm.TO)
        // The first yes does not proceed. It returns AskAgain with the are-you-sure prompt for the
        // TO address form and a next flow holding one yes.
        val again = flow.onAnswer(Intent.CONFIRM_YES) as ConfirmationFlow.Step.AskAgain
        assertEquals(Prompts.areYouSure(AddressForm.TO), again.prompt)
        assertEquals(1, again.next.yesCount)
        assertEquals(ConfirmationFlow.Step.Proceed, again.next.onAnswer(Intent.CONFIRM_YES))
        assertEquals(ConfirmationFlow.Step.Abort, again.next.onTimeout())
        // The original flow is asked again here after its first answer, so onAnswer leaves it
        // usable and puts the counted yes in next.
        assertEquals(ConfirmationFlow.Step.Abort, flow.onAnswer(Intent.CONFIRM_NO))
    }
}
