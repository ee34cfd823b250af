/*
 * Makes an active talk step back once the SOS state moves away from Idle.
 */
package app.aldebex.senior.talk

import app.aldebex.senior.sos.SosState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class TalkControllerSosCollector(
private val before: Ref.ObjectRef<SosState>,
private val controller: TalkController,
) : FlowCollector<SosState> {
override suspend fun emit(value: SosState) {
if (before.element is SosState.Idle && value !is SosState.Idle && controller.active) {
controller.stepBackForSos()
}
// This is stored on every value, so only the Idle-to-non-Idle change triggers, not later non-Idle
// values.
before.element = value
}
}
