/*
 * Routes realtime envelopes to the controller. An offer is launched on the controller scope so
 * that collection continues. An update calls onEnded inline, and only when it names the session in
 * the UI state and reports ENDED.
 */
package app.aldebex.senior.talk

import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.TalkState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TalkControllerEnvelopeCollector(private val controller: TalkController) : FlowCollector<RealtimeEnvelope> {
override suspend fun emit(value: RealtimeEnvelope) {
when (val p = value.payload) {
    is RealtimePayload.TalkOffered -> controller.scope.launch { controller.onOffer(p.ticket) }
    is RealtimePayload.TalkUpdated ->
        if (p.session.id == controller._ui.value.session?.id && p.session.state == TalkState.ENDED) {
            controller.onEnded(p.session)
        }
    else -> {}
}
}
}
