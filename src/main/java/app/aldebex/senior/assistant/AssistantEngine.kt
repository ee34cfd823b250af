package app.aldebex.senior.assistant

import app.aldebex.engine.safety.SafetyContext
import app.aldebex.engine.safety.SafetyCore
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.IntentParser
import app.aldebex.engine.voice.ParseContext
import app.aldebex.engine.voice.Slots
import app.aldebex.model.Blueprint
import app.aldebex.model.Contact

/**
 * The engine's whole face, stateless.
 *
 * Two calls: [interpret] turns recognised words into who+what+risk, and [choose] finishes a
 * disambiguation once the user has picked a name. Both are pure functions of their arguments.
 */
object AssistantEngine {

    fun interpret(
        text: String,
        ctx: AssistantContext,
        /** True when the person is being asked yes or no — see [ParseContext.expectingConfirmation]. */
        expectingConfirmation: Boolean = false,
    ): Interpretation {
        val proposal = IntentParser.parse(
            text,
            ParseContext(
                now = ctx.now,
                contacts = ctx.contacts,
                installedApps = ctx.apps,
                zone = ctx.zone,
                addressForm = ctx.blueprint.addressForm,
                expectingConfirmation = expectingConfirmation,
            ),
        )
        // Risk depends on the blueprint's safety settings, so the same words can be gated
        // differently per blueprint.
        return Interpretation(proposal, SafetyCore.decide(proposal, SafetyContext.from(ctx.blueprint)))
    }

    /** Resolves an ambiguity with the contact the user picked. */
    fun choose(proposal: ActionProposal, contact: Contact, blueprint: Blueprint): Interpretation {
        // Only the recipient slots, confidence, clarification and candidates change; everything else
        // keeps its parsed value.
        val resolved = proposal.copy(
            slots = proposal.slots.copy(
                contactId = contact.id,
                contactName = contact.name,
                phoneNumber = contact.phones.firstOrNull(),
                confirmed = true,
            ),
            // A chosen candidate counts as a confident match.
            confidence = maxOf(proposal.confidence, 0.9f),
            needsClarification = null,
            candidates = null,
        )
        // The resolved proposal goes back through SafetyCore, so picking a name never skips the
        // risk decision.
        return Interpretation(resolved, SafetyCore.decide(resolved, SafetyContext.from(blueprint)))
    }
}
