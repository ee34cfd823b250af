package app.aldebex.senior.voice

import kotlinx.coroutines.CompletableDeferred

/** Suspend until the answer arrives. */
internal suspend fun awaitAnswer(d: CompletableDeferred<Answer>): Answer = d.await()
