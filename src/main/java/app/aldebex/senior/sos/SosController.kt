package app.aldebex.senior.sos

import android.content.Context
import android.content.Intent

import app.aldebex.model.ActorKind
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationMode
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.SosAck
import app.aldebex.model.SosEvent
import app.aldebex.model.SosOutcome
import app.aldebex.model.SosStatus
import app.aldebex.model.SosTrigger
import app.aldebex.senior.R
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.circle.MemberNames
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.data.ActiveSos
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.PendingSos
import app.aldebex.senior.data.SafeContact
import app.aldebex.senior.data.SosResolvePayload
import app.aldebex.senior.location.LocationSource

import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The SOS subsystem: the visible countdown and cancel, the contact call chain, the
 * emergency number, the SMS fan-out and the ack listener. Every input goes through
 * [SosMachine.reduce]; the returned effects are executed here.
 *
 * The machine state is written to the device-protected mirror after every transition
 * ([persist]), so [restore] can bring a running sequence or countdown back after the
 * process was killed.
 *
 * @param deliverRaise pushes a raise the backend has not confirmed yet; called by the poller.
 * @param fetchAcks reads the acks of a raised SOS by its server id; called by the poller.
 */
class SosController(
    private val context: Context,
    private val clock: Clock,
    private val scope: CoroutineScope,
    val mirror: DeviceProtectedStore,
    val config: ConfigRepository,
    private val circle: CircleRepository,
    private val location: LocationSource,
    private val outbox: Outbox,
    val speaker: Speaker,
    val captions: CaptionBus,
    private val deliverRaise: suspend () -> Unit,
    private val fetchAcks: suspend (sosId: String) -> List<SosAck>,
    private val sms: SosSmsSender = AndroidSosSmsSender(context),
) {
    private val _state = MutableStateFlow<SosState>(SosState.Idle)
    val state: StateFlow<SosState> = _state

    private val _ending = MutableStateFlow<SosEnding?>(null)
    val ending: StateFlow<SosEnding?> = _ending

    private val _restored = MutableStateFlow<SosState?>(null)

    /** The sequence or countdown [restore] brought back; null when none was, or once it ended. */
    val restored: StateFlow<SosState?> = _restored

    private var chain: List<SosTarget> = emptyList()

    /** The contacts the sequence walks, in order. */
    val chainTargets: List<SosTarget>
        get() = chain

    private var ticker: Job? = null
    private var poller: Job? = null
    private var fix: CompletableDeferred<LocationFix?>? = null
    @Volatile private var lastFix: LocationFix? = null

    /** Voices one countdown line; false = not taken, the native speaker reads it. */
    @Volatile var countdownVoice: ((String, Int) -> Boolean)? = null

    // ------------------------------------------------------------------------------------
    // chain hydration + restore
    // ------------------------------------------------------------------------------------

    /** Brings back a sequence or countdown that was running when the process died. */
    fun restore() {
        mirror.activeSos()?.let { a ->
            // A raised sequence supersedes any countdown still recorded.
            mirror.putPendingSos(null)
            scope.launch {
                // Live contacts first; if they fail to load, the mirrored safe contacts.
                chain = runCatching { loadChain() }.getOrElse { mirrorChain() }
                loadMemberLabels()
                _state.value = SosState.Active(
                    a.clientId,
                    a.raisedAt,
                    runCatching { SosTrigger.valueOf(a.trigger) }.getOrDefault(SosTrigger.BUTTON),
                    a.chainIndex,
                    chain.size,
                    a.ackNames,
                    a.sosId,
                    a.smsSent,
                    a.backendSent,
                )
                _restored.value = _state.value
                startPoller()
            }
            // An active sequence means no countdown is resumed.
            return
        }

        resumeCountdown()
    }

    /** Re-arm a countdown the process was killed inside, or clear it once stale. */
    private fun resumeCountdown() {
        val p = mirror.pendingSos() ?: return
        val left = p.deadlineAt - clock.now()
        // A countdown more than STALE_COUNTDOWN_MS (600_000 ms) past its deadline is dropped;
        // anything less recent is resumed.
        if (left < -STALE_COUNTDOWN_MS) {
            // Far past its deadline: re-arming would fire the SOS out of nowhere.
            mirror.putPendingSos(null)
            return
        }
        scope.launch {
            // Something else already moved the machine; never clobber it.
            if (_state.value !is SosState.Idle) return@launch
            chain = runCatching { loadChain() }.getOrElse { mirrorChain() }
            // Labels before the start so a ClosedElsewhere can name the family member.
            loadMemberLabels()
            val trigger = runCatching { SosTrigger.valueOf(p.trigger) }.getOrDefault(SosTrigger.BUTTON)
            startCountdown(
                trigger = trigger,
                seconds = ((left + 999) / 1000).toInt().coerceAtLeast(1),
                clientId = p.clientId,
            )
            _restored.value = _state.value
        }
    }

    // ------------------------------------------------------------------------------------
    // inputs
    // ------------------------------------------------------------------------------------

    fun press(trigger: SosTrigger) {
        // Presses are ignored once a countdown or sequence is running.
        if (_state.value !is SosState.Idle) return
        scope.launch {
            chain = runCatching { loadChain() }.getOrElse { mirrorChain() }
            // Label map before the countdown can end, so a ClosedElsewhere can name the member.
            loadMemberLabels()
            val seconds = runCatching { config.currentBlueprint().sos.cancelCountdownS }
                .getOrElse { mirror.blueprint()?.sos?.cancelCountdownS ?: FALLBACK_COUNTDOWN_S }
            // The id outlives the process and is the raise's dedup key.
            val clientId = Ids.new()
            // Record the deadline before the first delay, so a process death inside the
            // window resumes the countdown instead of silently dropping it.
            runCatching {
                mirror.putPendingSos(
                    PendingSos(
                        clientId = clientId,
                        trigger = trigger.name,
                        deadlineAt = clock.now() + seconds.coerceAtLeast(1) * 1_000L,
                    )
                )
            }
            startCountdown(trigger, seconds, clientId)
        }
    }

    private fun startCountdown(trigger: SosTrigger, seconds: Int, clientId: String) {
        // The Press is reduced before the ticker starts, because the loop below runs only while
        // the state is already Countdown.
        dispatch(SosInput.Press(trigger, seconds, clientId, chain.size))
        // Ticks once a second for as long as the countdown is showing.
        ticker?.cancel()
        ticker = scope.launch {
            // The state is checked only before each delay, so one Tick can still be dispatched
            // after a cancel that landed during the delay; the reducer receives it regardless.
            while (isActive && _state.value is SosState.Countdown) {
                delay(1_000)
                dispatch(SosInput.Tick)
            }
        }
    }

    fun cancel() = dispatch(SosInput.Cancel)

    fun nextContact() = dispatch(SosInput.NextContact)

    fun resolve() = dispatch(SosInput.Resolve)

    /** Dial one chain entry. */
    fun call(index: Int) {
        // An index outside the chain does nothing.
        val c = chain.getOrNull(index) ?: return
        Telephony.start(context, Telephony.callIntent(context, c.phone))
    }

    /** Opens the dialer on the emergency number. */
    fun dialEmergency(number: String = EMERGENCY_NUMBER): Boolean =
        Telephony.start(context, Telephony.dialIntent(number))

    /** A pre-filled SMS compose screen to the whole chain; null when there is no chain. */
    fun manualSmsIntent(): Intent? {
        if (chain.isEmpty()) return null
        return Telephony.smsIntent(
            chain.map { it.phone },
            smsBody(lastFix),
        )
    }

    // ------------------------------------------------------------------------------------
    // server updates (live ack + remote resolve)
    // ------------------------------------------------------------------------------------

    /**
     * Applies the server's view of the active SOS, matched by client id or server id.
     * A resolved event closes it here; otherwise the server id and the acks are taken over.
     */
    fun onServerUpdate(sos: SosEvent) {
        val active = _state.value as? SosState.Active ?: return
        // Before the server id is known, only the client id can match.
        if (sos.clientId != active.clientId && sos.id != active.sosId) return

        if (sos.status == SosStatus.RESOLVED) {
            // Only a family resolver is named; the cached label wins over the actor's name.
            val resolver = sos.resolvedBy?.takeIf { it.kind == ActorKind.FAMILY }
            // A family resolver is named by the cached label for its id, then by its own name; any
            // other resolver leaves the ending unnamed.
            val by = resolver?.id?.let { memberLabels[it] ?: resolver.name } ?: resolver?.name
            dispatch(SosInput.ClosedElsewhere(by))
            return
        }
        // Adopt the server's id until the raise is confirmed with one.
        if (!active.backendSent || active.sosId == null) {
            dispatch(SosInput.BackendRaised(sos.id))
        }
        onAcks(sos.acks)
    }

    /** A close of the active SOS reported out of band, by server id. */
    fun onClosedElsewhere(sosId: String, by: String?) {
        val active = _state.value as? SosState.Active ?: return
        if (active.sosId != sosId) return
        dispatch(SosInput.ClosedElsewhere(by))
    }

    /** `memberId → label`, loaded before a countdown or restore; empty when the load fails. */
    @Volatile private var memberLabels: Map<String, String> = emptyMap()

    private fun onAcks(acks: List<SosAck>) {
        // One line per ack, named by our own label for the member when there is one.
        val lines = acks.map { ack ->
            ackText(
                ack.message,
                context.getString(R.string.sos_ack_default, memberLabels[ack.memberId] ?: ack.memberName),
            )
        }
        // The reducer decides whether anything new renders.
        if (lines.isNotEmpty()) dispatch(SosInput.Acked(lines))
    }

    private suspend fun loadMemberLabels() {
        // On failure the map is empty and acks fall back to the server's member name.
        memberLabels = runCatching { MemberNames.labels(circle.linksNow()) }.getOrDefault(emptyMap())
    }

    // ------------------------------------------------------------------------------------
    // the reduce-then-execute seam
    // ------------------------------------------------------------------------------------

    /** Reduces under the lock, then executes the effects outside it. */
    private fun dispatch(input: SosInput) {
        // The reduce-then-replace must be atomic, or concurrent inputs overwrite one
        // another. Effects are executed outside the lock, since they call out.
        val effects = synchronized(this) {
            // Reducing with the clock read inside the lock keeps timestamps in the same order as
            // the transitions.
            val (next, fx) = SosMachine.reduce(_state.value, input, clock.now())
            // The ending rides the reducer's own effects so it never drifts from the state.
            for (e in fx) when (e) {
                is SosEffect.CountdownStarted -> _ending.value = null
                SosEffect.Cancelled -> _ending.value = SosEnding.Cancelled
                is SosEffect.Resolve -> _ending.value = SosEnding.ClosedByHer
                is SosEffect.ClosedElsewhere -> _ending.value = SosEnding.ClosedElsewhere(e.by)
                else -> {}
            }
            _state.value = next
            if (next is SosState.Idle) _restored.value = null
            // Persisting inside the lock keeps the mirror's writes in the same order as the state
            // changes.
            persist(next)
            fx
        }
        // Effects run in the order the reducer returned them.
        for (e in effects) execute(e)
    }

    /**
     * The snapshot the next process start rebuilds from. An active sequence is stored
     * and its pending countdown cleared; Idle clears both; a countdown is kept as the
     * pending entry written at the press.
     */
    private fun persist(state: SosState) {
        when (state) {
            is SosState.Active -> {
                mirror.putActiveSos(ActiveSos(
                    clientId = state.clientId,
                    raisedAt = state.raisedAt,
                    trigger = state.trigger.name,
                    chainIndex = state.chainIndex,
                    sosId = state.sosId,
                    ackNames = state.ackNames,
                    smsSent = state.smsSent == true,
                    backendSent = state.backendSent,
                ))
                mirror.putPendingSos(null)
            }
            is SosState.Countdown -> {}
            SosState.Idle -> {
                mirror.putActiveSos(null)
                mirror.putPendingSos(null)
            }
        }
    }

    private fun execute(effect: SosEffect) {
        when (effect) {
            is SosEffect.CountdownStarted -> scope.launch { announceCountdown(effect) }

            SosEffect.Cancelled -> {
                ticker?.cancel()
                captions.show(context.getString(R.string.sos_cancelled))
                speaker.speak(context.getString(R.string.sos_cancelled))
            }

            is SosEffect.Call -> call(effect.index)

            SosEffect.DialEmergency -> dialEmergency()

            SosEffect.SendSms -> scope.launch {
                val ok = sendSms()
                // The outcome goes back through the reducer rather than being recorded here.
                dispatch(SosInput.SmsResult(ok))
            }

            is SosEffect.Raise -> scope.launch {
                val f = awaitFix()
                // The fix rides along only when some link allows location at all.
                val anyUsable = try {
                    // Any failure reading the links counts as no usable location, so the raise
                    // then goes without coordinates.
                    circle.linksNow().any { GrantSet(it.grants, clock.now()).locationMode() != LocationMode.OFF }
                } catch (_: Throwable) { false }
                try {
                    // Enqueued, not pushed: the outbox drains it, deduplicated by client id.
                    outbox.enqueue(
                        "sos.raise",
                        RaiseSosRequest.serializer(),
                        RaiseSosRequest(
                            effect.clientId,
                            effect.raisedAt,
                            effect.trigger,
                            if (anyUsable) f else null,
                        ),
                        "sos:${effect.clientId}",
                        effect.clientId,
                    )
                } catch (_: Throwable) {
                    // The poller retries through deliverRaise.
                }
                // The poller starts even when the enqueue threw, so the raise still gets retried.
                startPoller()
            }

            is SosEffect.AnnounceAck -> scope.launch { announceAck(effect) }

            is SosEffect.Resolve -> {
                poller?.cancel()
                // Dropping the deferred makes the next SOS read a fresh fix; lastFix is kept for
                // the manual SMS intent.
                fix = null
                captions.show(null)
                // Enqueued like the raise; the dedup key coalesces a re-drain.
                scope.launch {
                    outbox.enqueue(
                        "sos.resolve",
                        SosResolvePayload.serializer(),
                        SosResolvePayload(effect.clientId, effect.sosId, SosOutcome.OK),
                        "sos-resolve:${effect.clientId}",
                    )
                }
            }

            is SosEffect.ClosedElsewhere -> {
                poller?.cancel()
                // Dropping the deferred makes the next SOS read a fresh fix.
                fix = null
                val text = sosEndedLine(SosEnding.ClosedElsewhere(effect.by)).text(context)
                captions.show(text)
                scope.launch {
                    speaker.speak(
                        text,
                        runCatching { config.currentBlueprint().voice.rate }.getOrDefault(0.9f),
                    )
                    // The note clears itself after a while unless another caption replaced it.
                    delay(CLOSED_NOTE_MS)
                    // The caption is cleared only if it still shows this note.
                    if (captions.caption.value == text) captions.show(null)
                }
            }
        }
    }

    /** One fix per SOS, shared by the raise and the SMS body — never read twice. */
    private suspend fun awaitFix(): LocationFix? {
        // A later caller awaits the same deferred instead of starting a second location read.
        fix?.let { return it.await() }
        val d = CompletableDeferred<LocationFix?>()
        fix = d
        // Without permission there is no fix; the SMS still goes out without coordinates.
        val x = if (location.hasPermission()) {
            location.currentFix(8_000L)
        } else null
        lastFix = x
        d.complete(x)
        return x
    }

    private suspend fun sendSms(): Boolean {
        // An empty chain is reported to the reducer as a failed send.
        if (chain.isEmpty()) return false
        val f = awaitFix()
        return try {
            // Body built here: the fix is part of it and only exists now.
            sms.send(
                chain.map { Telephony.normalize(it.phone) },
                smsBody(f),
            )
        } catch (_: Throwable) {
            // Reported as a failure, never as success.
            false
        }
    }

    private fun smsBody(fix: LocationFix?): String {
        // A blank form of address falls back to the unnamed body.
        val name = mirror.blueprint()?.addressAs?.takeIf { it.isNotBlank() }
        val base = if (name != null) {
            context.getString(R.string.sos_sms_body_named, name)
        } else {
            context.getString(R.string.sos_sms_body)
        }
        // Coordinates go in only when the location-in-SMS setting is on and a fix exists.
        if (fix != null && mirror.sosSmsLocation()) {
            // Locale.US keeps a dot as the decimal separator, which the link needs; five decimals
            // give roughly metre precision, 35.6891975 becoming "35.68920".
            val lat = String.format(Locale.US, "%.5f", fix.lat)
            val lon = String.format(Locale.US, "%.5f", fix.lon)
            val link = "https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=17/$lat/$lon"
            return base + "\n" + context.getString(R.string.sos_sms_location, link)
        }
        return base
    }

    // ------------------------------------------------------------------------------------
    // side loops
    // ------------------------------------------------------------------------------------

    private fun startPoller() {
        // Only one poller runs at a time.
        if (poller?.isActive == true) return
        poller = scope.launch {
            while (isActive) {
                // The loop ends on its own once the sequence is no longer Active.
                val a = _state.value as? SosState.Active ?: break
                val sosId = a.sosId
                // Until the raise is confirmed with a server id, each round retries delivery;
                // after that it reads acks every POLL_MS (15 s).
                if (a.backendSent && sosId != null) {
                    // A failed poll is invisible; the next one tries again.
                    runCatching { fetchAcks(sosId) }
                        .onSuccess { onAcks(it) }
                } else {
                    runCatching { deliverRaise() }
                }
                delay(POLL_MS)
            }
        }
    }

    /**
     * The contacts with a phone number, emergency contacts only when there are any,
     * each reached on its first number.
     */
    private suspend fun loadChain(): List<SosTarget> {
        val contacts = config.contactsNow().map { it.contact }.filter { it.phones.isNotEmpty() }
        // Emergency contacts only when at least one has a number; otherwise every contact with a
        // number.
        return contacts.filter { it.isEmergency }
            .ifEmpty { contacts }
            .map { SosTarget(name = it.name, phone = it.phones.first()) }
    }

    /**
     * Fallback when the live contacts fail to load; it applies the same emergency-first rule to
     * the mirrored list, and yields an empty chain if that read fails too.
     */
    private fun mirrorChain(): List<SosTarget> =
        runCatching<List<SafeContact>> { mirror.safeContacts() }.getOrDefault(emptyList())
            .let { list -> list.filter { it.emergency }.ifEmpty { list } }
            .map { SosTarget(name = it.name, phone = it.phone) }

    companion object {
        const val FALLBACK_COUNTDOWN_S = 5
        const val EMERGENCY_NUMBER = "115"
        const val POLL_MS = 15_000L
        /** How long the closed-elsewhere caption stays up. */
        const val CLOSED_NOTE_MS = 60_000L
        /** How far past its deadline a recorded countdown is still resumed. */
        const val STALE_COUNTDOWN_MS = 600_000L
        const val SERVER_DEFAULT_ACK = "دارم میام"

        /**
         * The contact's label, followed by their own words when they wrote something
         * other than the server's stock reply or their own label.
         */
        fun ackText(message: String?, named: String): String {
            val own = message?.trim().orEmpty()
            // A blank message, the stock reply or the label itself yields just the label; any
            // other text gives "Label — text".
            return if (own.isNotEmpty() && own != SERVER_DEFAULT_ACK && own != named) {
                "$named — $own"
            } else {
                named
            }
        }
    }
}
