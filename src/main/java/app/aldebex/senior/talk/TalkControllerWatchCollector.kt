/*
 * Forwards each non-null talk session to the controller's onState and ignores null values.
 */
package app.aldebex.senior.talk

import app.aldebex.model.TalkSession
import kotlinx.coroutines.flow.FlowCollector

internal class TalkControllerWatchCollector(private val controller: TalkController) : FlowCollector<TalkSession?> {
override suspend fun emit(value: TalkSession?) {
if (value != null) controller.onState(value)
}
}
