/*
 * Mirrors the voice link status into the UI reconnecting flag. When the link is lost while the
 * talk is active, it ends the current session locally with CONNECTION_LOST.
 */
package app.aldebex.senior.talk

import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkState
import app.aldebex.network.talk.VoiceChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TalkControllerLinkCollector(private val controller: TalkController) : FlowCollector<VoiceChannel.Link> {
override suspend fun emit(value: VoiceChannel.Link) {
// The flag is true only for RECONNECTING, so LOST or any other value clears it.
controller._ui.update { it.copy(reconnecting = value == VoiceChannel.Link.RECONNECTING) }
if (value == VoiceChannel.Link.LOST && controller.active) {
// A lost link ends the current session locally.
val ended = controller._ui.value.session ?: return
controller.onEnded(ended.copy(state = TalkState.ENDED, endReason = TalkEndReason.CONNECTION_LOST))
}
}
}
