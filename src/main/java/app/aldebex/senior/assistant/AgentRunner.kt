package app.aldebex.senior.assistant

import android.util.Log
import app.aldebex.senior.BuildConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The assistant as bounded tool-use.
 *
 * [run] takes the conversation-so-far [history] plus the
 * [utterance] and the [context]; on a clean end it returns the
 * full conversation it ended with ([AgentResult.Final.messages])
 * so the caller decides what survives.
 *
 * Hard round cap; a relay turn that fails or times out ends the
 * whole run. Every tool call goes through [tools] with an app-side
 * [AgentTools.risk] gate: R2 tools prompt the user and nothing runs
 * without a "yes"; NEVER tools are refused. ONE consequential
 * (R2/SOS) action per turn: a second one is refused with
 * [ONE_ACTION].
 *
 * Latency: after [workingAfterMs] the UI is told the turn is still
 * working; the FIRST model turn uses [firstTurnTimeoutMs].
 */
class AgentRunner(
    private val relay: AgentRelay,
    private val tools: ToolExecutor,
    private val ui: AgentUi,
    private val maxRounds: Int = MAX_ROUNDS,
    private val turnTimeoutMs: Long = TURN_TIMEOUT_MS,
    private val workingAfterMs: Long = WORKING_AFTER_MS,
    private val firstTurnTimeoutMs: Long = minOf(FIRST_TURN_TIMEOUT_MS, turnTimeoutMs),
) {

    suspend fun run(
        utterance: String,
        context: AgentContext,
        history: List<AgentMessage> = emptyList(),
    ): AgentResult {
        // A copy, so the caller's history is never mutated.
        val messages = history.toMutableList()
        messages += AgentMessage(
            AgentMessage.Role.USER,
            listOf(AgentBlock.Text(utterance.take(USER_TEXT_MAX))),
        )
        var executed = 0
        // Exactly ONE consequential (R2/SOS) action per utterance;
        // any further one in the same run is refused.
        var consequentialDone = false
        // With maxRounds of 0 no turn is requested and the cap reply is returned with the original
        // history.
        for (round in 0 until maxRounds) {
            // The first turn runs on its own deadline; follow-up
            // turns use the regular one.
            val deadline = if (round == 0) firstTurnTimeoutMs else turnTimeoutMs
            // Null covers both the deadline and a relay exception. Cancellation of the caller
            // still propagates.
            val turn = timedTurn(messages, context, deadline) ?: return when {
                // No turn: unavailable if nothing ran yet, otherwise
                // interrupted after the tools that did run.
                executed == 0 -> AgentResult.Unavailable
                else -> AgentResult.Interrupted(executed)
            }
            // The assistant turn is appended before its tool results so each tool_result follows
            // its tool_use.
            messages += AgentMessage(AgentMessage.Role.ASSISTANT, turn.content)
            val toolUses = turn.content.filterIsInstance<AgentBlock.ToolUse>()
            if (toolUses.isEmpty()) {
                // Yields an empty string when the turn has no text blocks.
                val text = turn.content
                    .filterIsInstance<AgentBlock.Text>()
                    .joinToString(" ") { it.text.trim() }
                    .trim()
                return AgentResult.Final(text, messages, executed)
            }
            val results = toolUses.map { use ->
                val consequential = AgentTools.risk(use.name).let {
                    it == ToolRisk.R2 || it == ToolRisk.SOS
                }
                // The slot is claimed before the tool runs, so a declined prompt, an invalid
                // description or a failed tool still uses up this run's one consequential action.
                // Later R2/SOS uses are refused in list order.
                val outcome = if (consequential && consequentialDone) {
                    ToolOutcome(ONE_ACTION, isError = true)
                } else {
                    if (consequential) consequentialDone = true
                    runTool(use)
                }
                // Only successful outcomes count. Refusals, "no" answers and tool errors do not.
                if (!outcome.isError) executed++
                if (BuildConfig.DEBUG) {
                    // Only the tool name and ok/error are logged, never its input, and a logging
                    // failure cannot end the run.
                    runCatching { Log.d(TAG, "agent tool ${use.name}: ${if (outcome.isError) "error" else "ok"}") }
                }
                // Every tool_use gets a result with its own id, refused ones included, so the next
                // turn sees a complete exchange.
                AgentBlock.ToolResult(use.id, outcome.content, outcome.isError)
            }
            messages += AgentMessage(AgentMessage.Role.USER, results)
        }
        // Round cap reached: the original history is returned, not
        // this run's messages.
        return AgentResult.Final(ROUND_CAP_TEXT, history, executed)
    }

    private suspend fun timedTurn(
        messages: List<AgentMessage>,
        context: AgentContext,
        timeoutMs: Long,
    ): AgentTurn? = coroutineScope {
        // Tell the UI the turn is still working once it runs past
        // [workingAfterMs].
        val slow = launch {
            delay(workingAfterMs)
            ui.working()
        }
        try {
            withTimeoutOrNull(timeoutMs) {
                // toList passes a copy, so later appends to messages don't reach a relay still
                // holding the list.
                runCatchingNonCancel { relay.turn(messages.toList(), context) }
            }
        } finally {
            // Cancelling here matters: coroutineScope waits for its children, so an uncancelled
            // delay would hold back the result and fire working() late.
            slow.cancel()
        }
    }

    /** Risk-gate then execute: NEVER tools are refused, R2 tools
     *  need a description and the user's "yes". */
    private suspend fun runTool(use: AgentBlock.ToolUse): ToolOutcome =
        when (AgentTools.risk(use.name)) {
            ToolRisk.NEVER -> ToolOutcome(NEVER_USE, isError = true)
            // SOS runs without a confirmation prompt.
            ToolRisk.R0, ToolRisk.R1, ToolRisk.SOS -> tools.run(use.name, use.input)
            ToolRisk.R2 -> {
                val prompt = tools.describe(use.name, use.input)
                // Without a description the user is never asked and the tool never runs.
                if (prompt == null) {
                    ToolOutcome(INVALID, isError = true)
                } else if (ui.confirm(prompt)) {
                    tools.run(use.name, use.input)
                } else {
                    ToolOutcome(REFUSED, isError = true)
                }
            }
        }

    // Errors become null, but a cancelled relay coroutine must
    // PROPAGATE, not be mistaken for an error.
    private suspend fun <T> runCatchingNonCancel(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrowing also lets withTimeoutOrNull see its own timeout cancellation and turn it
            // into null, instead of this catch swallowing it.
            throw e
        } catch (_: Exception) {
            null
        }

    companion object {
        /** First model turn deadline. */
        const val FIRST_TURN_TIMEOUT_MS = 4000L

        /** Follow-up model turn deadline. */
        const val TURN_TIMEOUT_MS = 6_000L

        /**
         * Bounds the model's input to at most [max] messages
         * without cutting inside a tool exchange: the kept tail
         * begins at its first plain-text USER message (all blocks
         * [AgentBlock.Text], never a tool_result wrapper), and any
         * partial head turn before it is dropped.
         *
         * When the tail holds no such message it collapses to
         * empty.
         *
         * Pure: no IO, no Android types.
         */
        fun trim(history: List<AgentMessage>, max: Int): List<AgentMessage> {
            // Fast path: a history already within the bound is
            // returned untouched.
            if (history.size <= max) return history
            // Example: 10 messages with max 4 keep the last 4. If the first plain-text USER
            // message is at tail index 2, the result is the final 2.
            val tail = history.takeLast(max)
            // The first plain-text user message in the tail marks
            // a whole-turn boundary.
            val alias = tail.indexOfFirst {
                it.role == AgentMessage.Role.USER &&
                    it.content.all { block -> block is AgentBlock.Text }
            }
            return if (alias < 0) emptyList() else tail.drop(alias)
        }

        /** Bounds one user utterance sent to the model. */
        const val USER_TEXT_MAX = 500

        /** Delay before the UI is told the turn is still working. */
        const val WORKING_AFTER_MS = 1200L
        /**
         * Upper bound on model turns in one run.
         */
        const val MAX_ROUNDS = 8

        /** Reply when the round cap is hit. */
        const val ROUND_CAP_TEXT = "کار طولانی شد. دوباره و کوتاه‌تر بگویید."

        /** Refusal for a second consequential action in one turn. */
        const val ONE_ACTION = "یک کار در هر نوبت؛ این یکی انجام نشد."

        private const val TAG = "FanoosVoice"
        private const val NEVER_USE = "این کار با صدا انجام نمی‌شود."
        private const val REFUSED = "انجام نشد: پاسخ «نه» بود."
        private const val INVALID = "نامعتبر: این مورد در گوشی نیست."
    }
}
