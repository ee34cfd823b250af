/*
 * Suspends while collecting the channel's session state flow, feeding each value to a
 * TalkControllerWatchCollector.
 */
package app.aldebex.senior.talk

import app.aldebex.network.talk.VoiceChannel

internal class TalkControllerWatchState(private val channel: VoiceChannel, private val controller: TalkController) {
suspend operator fun invoke() {
channel.state.collect(TalkControllerWatchCollector(controller))
}
}
