package app.aldebex.senior.voice

import app.aldebex.senior.assistant.AgentResult
import app.aldebex.senior.assistant.AgentRunner
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

/**
 * Run the chosen utterance through the agent and complete [done] with the result; cancellation
 * gives [AgentResult.Cancelled] and any other failure [AgentResult.Unavailable].
 */
internal suspend fun runChosen(
    runner: AgentRunner,
    chosen: String,
    first: VoiceFirst,
    done: CompletableDeferred<AgentResult>,
) {
    val result = try {
        runner.run(chosen, first.host.agentContext(first.spot), first.agentHistory)
    } catch (e: CancellationException) {
        AgentResult.Cancelled
    } catch (e: Exception) {
        AgentResult.Unavailable
    }
    // Cancellation becomes a result instead of being rethrown, so whoever awaits done sees
    // Cancelled.
    done.complete(result)
}
