package app.aldebex.senior.voice

import app.aldebex.senior.assistant.AgentUi
import kotlinx.coroutines.flow.update

/**
 * The [AgentUi] over the voice-first shell: a confirmation is a spoken yes/no question, and
 * "working" is an earcon plus a spoken line.
 */
class VoiceFirstAgentUi(private val voiceFirst: VoiceFirst) : AgentUi {

    override suspend fun confirm(prompt: String): Boolean {
        // While the spoken question is open, confirming is true. It becomes false again once an
        // answer arrives or the question is cancelled.
        setConfirming(true)
        // Only an explicit Yes confirms, and any other answer counts as no.
        val yes = try {
            voiceFirst.ask(Question(ScreenGuide.heardBack(prompt))) == Answer.Yes
        } finally {
            setConfirming(false)
        }
        return yes
    }

    override fun working() {
        voiceFirst.earcons.play(Earcon.WORKING)
        voiceFirst.queue.say(ScreenGuide.oneMoment())
    }

    private fun setConfirming(confirming: Boolean) {
        voiceFirst._ui.update { it.copy(confirming = confirming) }
    }
}
