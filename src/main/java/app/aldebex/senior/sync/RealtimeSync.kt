/*
 * Routes each incoming realtime payload to the local repository or controller that owns it, and
 * runs a sync each time the connection reports a connect. start starts the client and launches two
 * collectors in the given scope; stop cancels them and stops the client. Both methods are
 * synchronized on the instance and share the jobs list. The collaborator factories are called
 * again on every event or sync, not once when the class is built.
 */
package app.aldebex.senior.sync

import app.aldebex.model.EventCategory
import app.aldebex.model.EventPayload
import app.aldebex.model.Link
import app.aldebex.model.RealtimePayload
import app.aldebex.network.RealtimeClient
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.family.CommandHandler
import app.aldebex.senior.family.MessagesRepository
import app.aldebex.senior.family.ProposalProcessor
import app.aldebex.senior.location.ZoneMonitor
import app.aldebex.senior.sos.SosController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Applies realtime events to the local repositories and runs a sync each time the realtime
 * connection is (re)established. Failures while handling an event or syncing are swallowed.
 * Payloads with no local action are ignored.
 */
class RealtimeSync(
    private val realtime: RealtimeClient,
    private val scope: CoroutineScope,
    private val sync: () -> SyncEngine,
    private val commands: () -> CommandHandler,
    private val proposals: () -> ProposalProcessor,
    private val messages: () -> MessagesRepository,
    private val circle: () -> CircleRepository,
    private val zones: () -> ZoneMonitor,
    private val sos: () -> SosController,
    /** Called after a link request arriving live has been stored. */
    private val onLinkRequested: (Link) -> Unit,
) {
    /**
     * Collector jobs from the latest start; empty before the first start and after stop.
     */
    private var jobs = emptyList<Job>()

    @Synchronized
    fun start() {
        // Makes a repeated start a no-op while either collector is still running, so events are
        // not collected twice.
        if (jobs.any { it.isActive }) return
        realtime.start()
        jobs = listOf(
            // Apply incoming events.
            scope.launch {
                // Each envelope is handled inside runCatching, so one failing event does not end
                // the collector and later events are still applied.
                realtime.envelopes.collect { envelope ->
                    runCatching { handle(envelope.payload) }
                }
            },
            // Reconciliation sync on connect/reconnect: pick up anything missed while away.
            scope.launch {
                realtime.connected.collect { runCatching { sync().runOnce() } }
            },
        )
    }

    @Synchronized
    fun stop() {
        jobs.forEach { it.cancel() }
        // Cleared so that a later start finds no active jobs and launches fresh collectors.
        jobs = emptyList()
        realtime.stop()
    }

    private suspend fun handle(payload: RealtimePayload) {
        when (payload) {
            is RealtimePayload.CommandCreated -> commands().receive(payload.command)
            is RealtimePayload.CommandUpdated -> commands().receive(payload.command)
            is RealtimePayload.ProposalCreated -> proposals().receive(payload.proposal)
            is RealtimePayload.ProposalUpdated -> proposals().receive(payload.proposal)

            is RealtimePayload.SosUpdated -> sos().onServerUpdate(payload.sos)
            is RealtimePayload.MessageReceived -> {
                messages().merge(listOf(payload.message))
                // Runs after the merge, so the new message is already stored when missing content
                // is fetched.
                messages().downloadMissing()
            }
            is RealtimePayload.LinkRequested -> {
                // Stored before the callback runs, so the listener can find the link in the
                // circle.
                circle().upsertFromServer(payload.link)
                onLinkRequested(payload.link)
            }
            is RealtimePayload.LinkUpdated -> circle().upsertFromServer(payload.link)
            is RealtimePayload.ZonesUpdated -> zones().replace(payload.zones)
            is RealtimePayload.EventAppended -> {
                val e = payload.event
                // A SosAcked event is recorded even when its category is not FAMILY.
                if (e.category == EventCategory.FAMILY || e.payload is EventPayload.SosAcked) {
                    circle().record(e)
                }
            }
            // Other payloads need no local action.
            else -> Unit
        }
    }
}
