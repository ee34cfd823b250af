/*
 * Each time the Unit flow emits and the controller is idle, fetches the current talk offer and
 * hands it to onOffer in a new coroutine.
 */
package app.aldebex.senior.talk

import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TalkControllerCurrentCollector(private val controller: TalkController) : FlowCollector<Unit> {
override suspend fun emit(value: Unit) {
// Only a Success result is used; any other result is dropped silently.
if (controller._ui.value.phase != TalkController.Phase.IDLE) return
(controller.c.api.talk.current() as? ApiResult.Success)
    ?.value
    ?.let { offer -> controller.scope.launch { controller.onOffer(offer) } }
}
}
