/*
 * Builds one SOS's acknowledgements from a single page of remote activity, returning null if
 * unregistered or the call is not a Success, and reports a family closure to the SOS component.
 */
package app.aldebex.senior

import app.aldebex.model.ActorKind
import app.aldebex.model.EventPayload
import app.aldebex.model.SosAck
import app.aldebex.network.ApiResult

internal class SosAcksFetcher(
    private val container: AppContainer,
) {

    suspend operator fun invoke(sosId: String): List<SosAck>? {
        if (!container.registration.isRegistered()) return null
        // 最新の履歴を1ページ引いて、この SOS への返信だけ拾う。
        val events = (container.remote.activity() as? ApiResult.Success)?.value?.items ?: return null

        // 家族がこの SOS を閉じていたら、閉じた人の名前を添えて知らせる。
        val resolvedElsewhere = events.firstOrNull { event ->
            (event.payload as? EventPayload.SosResolved)?.sosId == sosId
        }
        // Only the first resolution event for this SOS is checked, and other actor kinds are
        // ignored.
        if (resolvedElsewhere != null && resolvedElsewhere.actor.kind == ActorKind.FAMILY) {
            val payload = resolvedElsewhere.payload as EventPayload.SosResolved
            container.sos.onClosedElsewhere(sosId, payload.resolvedByName ?: resolvedElsewhere.actor.name)
        }

        // Acks for this SOS keep page order and take the event time; if there are none the result
        // is an empty list, not null.
        return events.mapNotNull { event ->
            val ack = event.payload as? EventPayload.SosAcked ?: return@mapNotNull null
            if (ack.sosId != sosId) return@mapNotNull null
            SosAck(
                ack.memberId,
                ack.memberName,
                event.at,
                ack.message,
            )
        }
    }
}
