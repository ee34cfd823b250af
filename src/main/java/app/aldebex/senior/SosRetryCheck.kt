/*
 * Does nothing when unregistered; otherwise the sos.raise outbox key is marked for retry before
 * the flush in each call.
 */
package app.aldebex.senior

internal class SosRetryCheck(
    private val container: AppContainer,
) {

    // 登録済みなら、送信待ちの SOS をすぐ再試行させてから同期を流す。
    suspend operator fun invoke() {
        if (!container.registration.isRegistered()) return
        container.database.outbox().retryNow(listOf("sos.raise"))
        container.sync.flush()
    }
}
