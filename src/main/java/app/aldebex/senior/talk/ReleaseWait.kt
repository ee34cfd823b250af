package app.aldebex.senior.talk

import app.aldebex.network.talk.TalkEngine

import kotlinx.coroutines.delay

/**
 * Polls every 40 ms until the engine's backlog has been played out.
 */
suspend fun awaitBacklogDrained(e: TalkEngine?) {
    // Returns at once for a null engine; otherwise waits with no time limit.
    while (e != null && !e.backlogEmpty) delay(40)
}
