/*
 * Creates aiCloud lazily and runs watcher coroutines on one shared scope. Each watcher takes the
 * first emission of its flow as a baseline and posts through NotificationGate only for later
 * changes. sweepReplyTakes reads the outbox to decide which reply files to keep.
 */
package app.aldebex.senior

import android.app.Application
import app.aldebex.model.aldebexJson
import app.aldebex.senior.data.MessageSendPayload
import app.aldebex.senior.voice.AiCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.io.File

// Holds the app's shared services and the background jobs that watch them.
class AppContainer(private val app: Application) {
    /**
     * With SupervisorJob, a watcher that fails does not cancel the other jobs launched here.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val aiCloud: AiCloud by lazy { AiCloud(identity) }

    companion object

    // Deletes recorded replies that no queued "message.send" outbox entry still points at.
    internal suspend fun sweepReplyTakes() {
        val dir = File(app.filesDir, "replies")
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // swept.
        val files = dir.listFiles() ?: return
        val queued = database.outbox().all()
            .filter { it.kind == "message.send" }
            .mapNotNull { entry ->
                runCatching {
                    aldebexJson.decodeFromString(MessageSendPayload.serializer(), entry.payloadJson).filePath
                }.getOrNull()
            }
            .toSet()
        // Matching uses the exact absolute-path string, so a file stays only if some payload
        // stores that same string.
        files.filter { it.absolutePath !in queued }.forEach { it.delete() }
    }

    private fun reportSharingChanges(): Job = appScope.launch {
        combine(
            locationSharing.running,
            locationSharing.blocked,
        ) { running, blocked -> Pair(running, blocked) }
            .distinctUntilChanged()
            .drop(1)
            .collect { (running, blocked) ->
                NotificationGate.post(
                    this@AppContainer,
                    notifier.sharingChanged(sharing = running, blocked = blocked),
                )
            }
    }

    /** The first emission only seeds the known request ids; later emissions announce
     *  requests that were not seen before. */
    internal fun watchLinkRequests(): Job = appScope.launch {
        var known: Set<String>? = null
        circle.requests.collect { requests ->
            val ids = requests.map { it.requestId }.toSet()
            val seen = known
            if (seen != null) {
                // Example: seen is {a} and the emission holds {a, b}, so only b is announced,
                // unless b is in handledRequestIds.
                requests.filter { it.requestId !in seen && it.requestId !in handledRequestIds }
                    .forEach { NotificationGate.post(this@AppContainer, notifier.linkRequested(it)) }
            }
            known = ids
        }
    }

    internal fun watchMessages(): Job = appScope.launch {
        var arrived: Set<String>? = null
        messages.all.collect { all ->
            val ids = all.map { it.messageId }.toSet()
            val seen = arrived
            if (seen != null) {
                // Messages marked mine never notify.
                all.filter { it.messageId !in seen && !it.mine }
                    .forEach { NotificationGate.post(this@AppContainer, notifier.messageArrived(it)) }
            }
            // The baseline is replaced on every emission, so an id that leaves and later returns
            // is announced again.
            arrived = ids
        }
    }

}
