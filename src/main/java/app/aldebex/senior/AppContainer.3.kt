package app.aldebex.senior

import app.aldebex.model.SeniorConfig
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.SafeContact
import app.aldebex.senior.sync.FlushOutcome
import app.aldebex.senior.sync.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppContainer {

    // --- A実行モデル: 生存不変のpending → すぐ配達 / 不可能ならwork予約 ---

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var flushJob: Job? = null

    // デバイス保護ストレージ上のミラー（ブループリントと安否連絡先）。
    private val mirror: DeviceProtectedStore = DeviceProtectedStore(app)

    companion object

    /** outbox変更時：サークルが有効なら少し待ってフラッシュし、未配達が残ればオンライン時のworkを予約する。 */
    internal fun onOutboxChanged() {
        // 前回のフラッシュを取り消して起動し直す。
        flushJob?.cancel()
        // Rapid outbox changes collapse into one flush run after the latest change.
        flushJob = appScope.launch {
            // A disabled circle, or unreadable settings, skips both flushing and scheduling.
            if (!runCatching { settings.current().circleEnabled }.getOrDefault(false)) return@launch
            // 先にオンライン時のworkを予約しておく。
            SyncWorker.scheduleWhenOnline(app)
            // The online work was already scheduled, so cancelling the job during this wait still
            // leaves delivery queued.
            delay(400)
            // Delivery counts only if the flush returns DONE and no rows are pending; a thrown
            // error counts as undelivered, so the online work stays scheduled.
            val delivered = runCatching { sync.flush() == FlushOutcome.DONE }.getOrDefault(false) &&
                runCatching { database.outbox().pendingCountNow() == 0 }.getOrDefault(false)
            delivered.also {
                if (it) SyncWorker.cancelWhenOnline(app) else SyncWorker.scheduleWhenOnline(app)
            }
        }
    }

    /** 設定の変更を反映する：ブループリントと安否連絡先をミラーへ書き、アラームを再登録する。 */
    internal suspend fun onConfigChanged(cfg: SeniorConfig) {
        mirror.putBlueprint(cfg.blueprint)
        // 電話番号のある連絡先だけを、最初の番号で保存する。
        mirror.putSafeContacts(
            config.contactsNow().mapNotNull { c -> c.contact.phones.firstOrNull()?.let {
                SafeContact(c.contact.name, c.contact.relation, it, c.contact.isEmergency) } }
        )
        alarmScheduler.rescheduleAll()
    }

}
