package app.aldebex.senior.voice

import app.aldebex.senior.assistant.AgentResult
import app.aldebex.senior.assistant.AgentRunner
import kotlinx.coroutines.CompletableDeferred

/**
 * The agent work of one voice command, for [app.aldebex.senior.assistant.AgentJob.start]: runs
 * [text] through [agent] with [voiceFirst]'s spot and history, and completes [done].
 */
internal fun commandAgent(
    agent: AgentRunner,
    text: String,
    voiceFirst: VoiceFirst,
    done: CompletableDeferred<AgentResult>,
): suspend () -> Unit = { runChosen(agent, text, voiceFirst, done) }
