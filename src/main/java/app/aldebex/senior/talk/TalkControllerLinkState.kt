/*
 * Suspends while collecting the channel's link flow and passes each value to a
 * TalkControllerLinkCollector.
 */
package app.aldebex.senior.talk

import app.aldebex.network.talk.VoiceChannel

internal class TalkControllerLinkState(private val channel: VoiceChannel, private val controller: TalkController) {
suspend operator fun invoke() {
channel.link.collect(TalkControllerLinkCollector(controller))
}
}
