package app.aldebex.senior.talk

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [grace] has been completed and returns its value.
 */
suspend fun awaitEarly(grace: CompletableDeferred<Boolean>): Boolean = grace.await()
