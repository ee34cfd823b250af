package app.aldebex.senior.talk

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [spoken] has been completed.
 */
suspend fun awaitSpoken(spoken: CompletableDeferred<Unit>) {
    // Suspends until completed; rethrows if spoken was completed exceptionally.
    spoken.await()
}
