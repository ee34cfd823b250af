/*
 * Suspends until the shared deferred completes, then returns its Boolean.
 */
package app.aldebex.senior.talk

import kotlinx.coroutines.CompletableDeferred

internal class TalkControllerRingYes(private val wait: CompletableDeferred<Boolean>) {
suspend operator fun invoke(): Boolean = wait.await()
}
