package app.aldebex.senior.talk

import app.aldebex.network.talk.VoiceChannel

import kotlinx.coroutines.flow.first

/**
 * Suspends until the channel's link reports [VoiceChannel.Link.OPEN].
 */
suspend fun VoiceChannel.awaitOpen() = link.first { it == VoiceChannel.Link.OPEN }
