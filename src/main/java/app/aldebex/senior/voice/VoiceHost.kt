package app.aldebex.senior.voice

import app.aldebex.engine.safety.SafetyContext
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.ParseContext
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.senior.assistant.AgentContext
import app.aldebex.senior.assistant.AgentRunner
import app.aldebex.senior.assistant.AgentUi

/**
 * The seams the voice layer drives, keeping domain code out of it.
 */
interface VoiceHost {
  /**
   * Read before each turn rather than cached, so the parse sees the current safety state.
   */
  suspend fun safety(): SafetyContext
  /**
   * Both flags default to false; pass true only when the turn is waiting for a yes/no answer or a
   * dose.
   */
  suspend fun parseContext(expectingConfirmation: Boolean = false, expectingDose: Boolean = false): ParseContext

  /** The live reads a tool needs to resolve on [spot]. */
  suspend fun facts(spot: VoiceSpot): SpotFacts

  /** What the agent needs to plan one turn on [spot]. */
  suspend fun agentContext(spot: VoiceSpot): AgentContext

  /** Provides the agent runner for the given UI state. */
  suspend fun agent(ui: AgentUi): AgentRunner?

  /** Executes an approved proposal. Returns the reply to speak. */
  suspend fun execute(proposal: ActionProposal): String?

  /** Navigates to [screen]. */
  fun navigate(screen: VoiceScreen)

  /**
   * A live voice signal worth recording. The default is a no-op, so a host that records nothing
   * is valid.
   */
  fun count(event: VoiceCounter) = Unit
}
