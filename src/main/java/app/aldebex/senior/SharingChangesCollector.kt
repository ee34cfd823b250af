/*
 * Collects running/blocked pairs and triggers one sync.runOnce(false) per emitted pair; the pair's
 * content does not change the call.
 */
package app.aldebex.senior

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SharingChangesCollector(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : FlowCollector<Pair<Boolean, Boolean>> {

    // 状態が変わるたびに同期を一度だけ走らせる。失敗は飲み込む。
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        runCatching { container.sync.runOnce(false) }
    }
}
