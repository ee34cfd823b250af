package app.aldebex.senior.talk

import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

import app.aldebex.model.Link
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkSignal
import app.aldebex.model.TalkState
import app.aldebex.model.TalkTicket
import app.aldebex.network.ApiResult
import app.aldebex.network.talk.SpeakerSink
import app.aldebex.network.talk.TalkEngine
import app.aldebex.network.talk.TalkMic
import app.aldebex.network.talk.Tones
import app.aldebex.network.talk.VoiceChannel
import app.aldebex.network.talk.VoiceRoute
import app.aldebex.senior.AppContainer
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.BuildConfig
import app.aldebex.senior.core.hasPermission
import app.aldebex.senior.sos.SosState
import app.aldebex.senior.voice.FloorHold
import app.aldebex.senior.voice.SpeechPriority
import app.aldebex.senior.voice.TalkCommand
import app.aldebex.senior.voice.TalkVoiceHook

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Runs talk sessions on the senior's phone: takes an offered session, decides
 * whether to refuse, ring or only announce it, opens the voice channel and the
 * microphone, and ends the session.
 *
 * Owned by [AppContainer]; lives for the whole process.
 */
class TalkController(internal val c: AppContainer) : TalkVoiceHook {

    enum class Phase { IDLE, OFFERED, RINGING, ANNOUNCING, LIVE, ENDED }

    data class Ui(
        val phase: Phase = Phase.IDLE,
        val session: TalkSession? = null,
        val countdown: Int? = null,
        /** The microphone is open. */
        val talking: Boolean = false,
        /** The other end's voice is coming through. */
        val hearing: Boolean = false,
        /** The voice channel is reconnecting. */
        val reconnecting: Boolean = false,
        /** This phone has no microphone permission and can only listen. */
        val listenOnly: Boolean = false,
        /** The photo of the contact on the other end, if one is saved. */
        val photoPath: String? = null,
        /** The line spoken when the session ended. */
        val endLine: String? = null,
        val stats: TalkEngine.Stats = TalkEngine.Stats(),
    )

    internal val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** Is a conversation in progress. OFFERED counts.  */
    override val active: Boolean
        get() = _ui.value.phase != Phase.IDLE && _ui.value.phase != Phase.ENDED

    // One session's machinery. Replaced by the next conversation.
    private var channel: VoiceChannel? = null
    private var route: VoiceRoute? = null
    private var floorHold: FloorHold? = null
    private var engine: TalkEngine? = null
    private var jobs: MutableList<Job> = mutableListOf()

    /** Listens for the hang-up phrase while a call has the microphone open. */
    private var spotter: HangupSpotter? = null

    private var answer: CompletableDeferred<Boolean>? = null
    private var replyJob: Job? = null
    @Volatile private var lastFloor: TalkParty? = null

    private val screen = MutableStateFlow(false)

    internal val scope: CoroutineScope
        get() = c.appScope

    /**
     * Starts watching the realtime envelopes, the realtime reconnects and the
     * SOS state for the whole process.
     */
    fun start() {
        scope.launch { c.realtime.envelopes.collect(TalkControllerEnvelopeCollector(this@TalkController)) }
        // On each (re)connect, an offer missed while offline is fetched.
        scope.launch { c.realtime.connected.collect(TalkControllerCurrentCollector(this@TalkController)) }
        scope.launch {
            // A session in progress steps back when an SOS starts.
            val before = Ref.ObjectRef<SosState>().apply { element = c.sos.state.value }
            c.sos.state.collect(TalkControllerSosCollector(before, this@TalkController))
        }
    }

    // Claims the offered session: refuses it while another session is active,
    // and refuses the same session twice.

    @Synchronized
    private fun claim(ticket: TalkTicket): Boolean {
        // Synchronized so that two offers handled at once cannot both claim the controller. A
        // second offer is refused while another session is active.
        val current = _ui.value.session
        if (current != null && active) return false
        // Refuses a repeat of the session still held, for example during the end screen. After
        // reset the session is cleared, so this check no longer sees it.
        if (current?.id == ticket.session.id) return false
        _ui.value = Ui(phase = Phase.OFFERED, session = ticket.session)
        return true
    }

    /**
     * Handles an offered session: decides on it, opens the voice channel,
     * brings the talk screen up and then rings or announces.
     */
    suspend fun onOffer(ticket: TalkTicket) {
        // An offer that has already ended is dropped before it can claim anything.
        if (ticket.session.state == TalkState.ENDED) return
        if (!claim(ticket)) return
        val s = ticket.session
        log("offer ${s.id} mode=${s.mode} auto=${s.autoConnect} quiet=${s.quietHours} sos=${s.duringSos}")

        // The local link decides first; when it refuses, the server's links are
        // asked once and the local copy is updated from them.
        val now = c.clock.now()
        var link = runCatching { c.circle.linksNow().firstOrNull { it.memberId == s.memberId } }.getOrNull()
        // If reading quiet hours fails, the phone counts as not in quiet hours.
        val quiet = runCatching { c.inQuietHours() }.getOrDefault(false)

        val decisionOf = { l: Link? ->
            TalkRules.decide(
                s,
                l,
                now,
                quiet,
                VoiceRoute(c.app).busyElsewhere(),
                c.sos.state.value is SosState.Countdown,
            )
        }
        var decision = decisionOf(link)
        // Only a NOT_ALLOWED decision asks the server. If that call fails, the link becomes null
        // and the second decision runs without one.
        if (decision == TalkRules.Decision.NOT_ALLOWED) {
            val fresh = c.api.device.links()
            link = if (fresh is ApiResult.Success) fresh.value.firstOrNull { it.memberId == s.memberId } else null
            link?.let { runCatching { c.circle.upsertFromServer(it) } }
            decision = decisionOf(link)
        }

        // Built before the refusals so that the busy path can signal over it. A NOT_ALLOWED offer
        // never starts it, and reset drops it.
        val ch = VoiceChannel(c.httpClient, c.api.voiceUrl(ticket.voicePath.ifBlank { "/v1/voice" }), ticket.token, scope, c.clock.channelNow())
        channel = ch

        if (decision == TalkRules.Decision.NOT_ALLOWED) {
            log("refused: not allowed on this phone")
            // The channel is not started on this path, so the refusal goes through the talk API as
            // a decline.
            c.api.talk.endAsSenior(s.id, true)
            reset()
            return
        }
        if (decision == TalkRules.Decision.BUSY) {
            // Waits briefly for the channel so the busy signal can reach the other end.
            log("refused: the phone is busy (a call or the SOS countdown)")
            ch.start()
            // Busy is sent even if the channel has not opened within 5 s. The 500 ms pause gives
            // the signal time to leave before close.
            withTimeoutOrNull(5_000) { ch.awaitOpen() }
            ch.send(TalkSignal.Busy)
            delay(500)
            ch.close()
            reset()
            return
        }
        ch.start()
        watchChannel(ch)

        val photo = runCatching {
            c.config.contactsNow()
                .firstOrNull { it.contact.linkedMemberId == s.memberId }?.photoPath
                ?: c.config.contactsNow().firstOrNull { it.contact.name == s.memberName }?.photoPath
        }.getOrNull()
        // A phone without the microphone permission can only listen.
        _ui.update {
            it.copy(
                listenOnly = !c.app.hasPermission(Manifest.permission.RECORD_AUDIO),
                photoPath = photo,
            )
        }
        // From here on, voice commands come to onTalkCommand. Teardown removes the hook, also on
        // Main.
        withContext(Dispatchers.Main) { c.voiceFirst.setTalkHook(this@TalkController) }

        // The talk screen has to come to the front before anything is spoken or
        // a microphone opens; if it never does, the offer is declined.
        TalkScreen.bringToFront(c.app, s)
        // Completes at once if onScreen has already reported the screen as visible.
        val shown = withTimeoutOrNull(SCREEN_WAIT_MS) { screen.first { shownFlag(it) } }
        if (shown == null) {
            log("the talk screen did not come to the front: nothing is opened")
            hangUp(decline = true)
            return
        }
        TalkScreen.cancel(c.app)
        TalkForegroundService.start(c.app, s, !_ui.value.listenOnly)

        // RING waits for an answer first. Any other allowed decision announces straight away.
        if (decision == TalkRules.Decision.RING) ring(s) else announce(s)
    }

    private fun watchChannel(ch: VoiceChannel) {
        jobs.add(scope.launch { TalkControllerLinkState(ch, this@TalkController)() })
        jobs.add(scope.launch { TalkControllerWatchState(ch, this@TalkController)() })
    }

    // Ring and announce.
    private suspend fun ring(s: TalkSession) {
        _ui.update { it.copy(phase = Phase.RINGING) }
        channel?.send(TalkSignal.Ringing)

        val form = c.config.currentBlueprint().addressForm
        val answered = CompletableDeferred<Boolean>()
        answer = answered
        // Repeats until cancelled, roughly every 2.5 s plus the chime's own length.
        val chime = scope.launch {
            while (true) {
                playChime()
                delay(2_500)
            }
        }
        // Listening starts only after the ring line, so a spoken "yes" arrives through
        // onTalkCommand.
        say(TalkRules.ringLine(s, form)) { listenOnce() }
        // Silence for 45 s counts as no. hangUp also ends the wait early by completing with false.
        val yes = withTimeoutOrNull(45_000) { TalkControllerRingYes(answered)() } ?: false
        chime.cancel()
        answer = null
        // The session may have ended while ringing, from a hang-up, the other end or an SOS. If
        // so, nothing more is sent.
        if (!active) return
        if (!yes) {
            hangUp(decline = true)
            return
        }
        announce(s)
    }

    /** "Yes". The press on the screen, or the voice command. */
    fun answer() {
        // Does nothing when no wait is pending. The first completion wins.
        answer?.complete(true)
    }

    private suspend fun announce(s: TalkSession) {
        _ui.update { it.copy(phase = Phase.ANNOUNCING) }
        channel?.send(TalkSignal.Announcing)
        playChime()

        val form = c.config.currentBlueprint().addressForm
        val spoken = CompletableDeferred<Unit>()
        say(TalkRules.announcement(s, form)) { spoken.complete(Unit) }
        // Bounded, so a line whose completion never arrives does not stall the session.
        withTimeoutOrNull(8_000) { awaitSpoken(spoken) }
        if (!active) return

        if (s.mode == TalkMode.CALL) {
            // A call connects on its own after a short countdown, or earlier when answered.
            listenOnce()
            val go = CompletableDeferred<Boolean>()
            answer = go
            // Counts 3, 2, 1 with up to 1 s each, so about 3 s. An answer (true) or a hang-up
            // (false) both make the await non-null and cut the countdown short.
            for (left in 3 downTo 1) {
                _ui.update { it.copy(countdown = left) }
                if (withTimeoutOrNull(1_000L) { awaitEarly(go) } != null || !active) break
            }
            answer = null
            _ui.update { it.copy(countdown = null) }
            if (!active) return
        }

        // Sent in both modes. The LIVE update that comes back over the channel then reaches
        // goLive.
        channel?.send(TalkSignal.Accept)
    }

    // Session updates from the channel.

    internal fun onState(st: TalkSession) {
        val was = _ui.value
        // Ignores updates for any other session, including late ones after reset has cleared the
        // session.
        if (was.session?.id != st.id) return
        _ui.update { it.copy(session = st) }

        when {
            st.state == TalkState.ENDED -> onEnded(st)
            // Only the first LIVE update goes live. Later LIVE updates only move the floor.
            st.state == TalkState.LIVE && was.phase != Phase.LIVE -> goLive(st)
        }
        // Runs after goLive, so the engine already exists when the first floor arrives.
        if (st.state == TalkState.LIVE && st.mode == TalkMode.PTT) onFloor(st)
        engine?.flush()
    }

    private fun goLive(st: TalkSession) {
        _ui.update { it.copy(phase = Phase.LIVE) }
        log("live ${st.id}")
        floorHold = c.speech.holdFloor(SpeechPriority.CALL)
        route = VoiceRoute(c.app).also { it.enter(true) }

        val ch = channel ?: return
        val e = TalkEngine(
            ch,
            st.mode,
            TalkMic(BuildConfig.DEBUG),
            SpeakerSink(),
            clock = c.clock.nowSource(),
        )
        engine = e
        // Sending is allowed only while live, only in a call or while the senior holds the floor,
        // and only with the talk screen visible.
        e.setCanSend { _ui.value.session?.let { it.state == TalkState.LIVE && (it.mode == TalkMode.CALL || it.floor == TalkParty.SENIOR) && screen.value } == true }
        e.startPlayback()
        jobs.add(scope.launch { collectStats(e) })
        jobs.add(scope.launch { collectHearing(e) })
        // In a call the microphone opens at once; push-to-talk waits for the floor.
        if (st.mode == TalkMode.CALL) openMic()
    }

    /** Opens the microphone; [Ui.talking] reports whether it opened. */
    private fun openMic(): Boolean {
        val e = engine ?: return false
        // Returns false when listen-only or when the screen is hidden. In push-to-talk, onFloor
        // then gives the floor back.
        if (_ui.value.listenOnly || !screen.value) {
            // Without the talk screen in front, the screen is brought back instead.
            if (!screen.value) _ui.value.session?.let { TalkScreen.bringToFront(c.app, it) }
            return false
        }
        val ok = e.startCapture()
        _ui.update { it.copy(talking = ok) }
        if (ok && _ui.value.session?.mode == TalkMode.CALL) {
            // The hang-up phrase is watched only in calls. In push-to-talk, the floor ends a turn
            // instead.
            spotter = HangupSpotter.create(c) { scope.launch { spotterFired() } }
            spotter?.let { e.setPcmTap(it.acceptSamples()) }
        }
        log("microphone ${if (ok) "open" else "could not open"}")
        return ok
    }

    private fun closeMic() {
        engine?.stopCapture()
        engine?.setPcmTap(null)
        spotter?.close()
        spotter = null
        _ui.update { it.copy(talking = false) }
    }

    /** The hang-up phrase was heard on the microphone: the call ends. */
    private fun spotterFired() {
        log("the hang-up phrase was heard: ending the call")
        hangUp(decline = false)
    }

    private fun onFloor(st: TalkSession) {
        val f = st.floor
        // A repeated floor value does nothing, so each change cues or opens the microphone once.
        if (f == lastFloor) return
        val was = lastFloor
        lastFloor = f
        when (f) {
            // The member took the floor: a rising chime.
            TalkParty.MEMBER -> engine?.cue(TalkEngine.chime(rising = true))
            // A floor that this phone cannot use is handed straight back.
            TalkParty.SENIOR -> if (!openMic()) channel?.send(TalkSignal.FloorRelease)
            null -> when (was) {
                // The senior's turn ended: the microphone closes.
                TalkParty.SENIOR -> closeMic()
                // The member finished: a falling chime, then listen for a spoken reply.
                TalkParty.MEMBER -> {
                    engine?.cue(TalkEngine.chime(rising = false))
                    scope.launch { delay(600); listenOnce() }
                }
                else -> Unit
            }
        }
    }

    // The push-to-talk button.

    /** Asks for the floor in a live push-to-talk session. */
    fun pressTalk() {
        val s = _ui.value.session ?: return
        if (s.mode != TalkMode.PTT || s.state != TalkState.LIVE || _ui.value.listenOnly) return
        // A press cancels a voice reply that is still in progress.
        replyJob?.cancel()
        channel?.send(TalkSignal.FloorTake)
    }

    fun releaseTalk() {
        replyJob?.cancel()
        val e = engine
        e?.stopCapture()
        _ui.update { it.copy(talking = false) }
        scope.launch {
            // The last spoken words first, then the floor goes back.
            withTimeoutOrNull(3_000) {
                e?.flush()
                awaitBacklogDrained(e)
            }
            channel?.send(TalkSignal.FloorRelease)
        }
    }

    /**
     * Answers by voice in a push-to-talk session: takes the floor and gives it
     * back after a pause in speech, or after 20 seconds at most.
     */
    private fun replyByVoice() {
        pressTalk()
        replyJob = scope.launch {
            val started = c.clock.now()
            // Zero means no speech yet. If nobody speaks, the reply runs the full 20 s.
            var lastSpeechAt = 0L
            while (c.clock.now() - started < 20_000) {
                delay(100)
                // Sampled every 100 ms. For example, with speech last heard at 4.0 s, the floor
                // goes back at about 5.6 s. A missing engine ends the loop, and the floor is still
                // released.
                if ((engine ?: break).level.value > 0.25f) lastSpeechAt = c.clock.now()
                // A second and a half of quiet after speech ends the reply.
                if (lastSpeechAt > 0 && c.clock.now() - lastSpeechAt > 1_500) break
            }
            releaseTalk()
        }
    }

    // Ending.

    /**
     * The senior ends the session, or declines it before it is live.
     *
     * Over the voice channel when it is open, otherwise through the talk API.
     */
    fun hangUp(decline: Boolean = false) {
        val s = _ui.value.session ?: return
        if (!active) return
        // Wakes a ring or countdown wait with "no".
        answer?.complete(false)
        val ch = channel
        if (ch != null && ch.link.value == VoiceChannel.Link.OPEN) {
            // Decline applies only before live. Once live, the channel is sent End.
            ch.send(if (decline && _ui.value.phase != Phase.LIVE) TalkSignal.Decline else TalkSignal.End)
            // The signal gets time to leave before the channel closes, as on the busy path.
            channel = null
            scope.launch { delay(500); ch.close() }
        } else {
            scope.launch { c.api.talk.endAsSenior(s.id, decline && _ui.value.phase != Phase.LIVE) }
        }
        // Ends locally at once. The server's own ENDED update is later ignored by the phase check
        // in onEnded.
        onEnded(
            s.copy(
                state = TalkState.ENDED,
                endReason = if (decline) TalkEndReason.DECLINED else TalkEndReason.HANGUP,
                endedBy = TalkParty.SENIOR,
            ),
        )
    }

    /** Ends the session quietly so an SOS can take over. */
    internal fun stepBackForSos() {
        val s = _ui.value.session ?: return
        log("SOS on the phone: the talk steps back")
        val ch = channel
        ch?.send(TalkSignal.Sos)
        // The signal gets time to leave before the channel closes, as on the busy path.
        channel = null
        ch?.let { scope.launch { delay(500); it.close() } }
        onEnded(
            s.copy(state = TalkState.ENDED, endReason = TalkEndReason.SOS, endedBy = TalkParty.SENIOR),
            quietly = true,
        )
    }

    @Synchronized
    internal fun onEnded(st: TalkSession, quietly: Boolean = false) {
        // Synchronized, and a no-op once ENDED or IDLE. A local end and its echo from the server
        // therefore tear down only once.
        if (_ui.value.phase == Phase.ENDED || _ui.value.phase == Phase.IDLE) return
        log("ended ${st.id} reason=${st.endReason} by=${st.endedBy}")
        // A quiet end speaks no line.
        val line = if (quietly) null else TalkRules.endLine(_ui.value.session ?: st, st.endReason, st.endedBy)
        _ui.update { it.copy(phase = Phase.ENDED, session = st, countdown = null, talking = false, hearing = false, endLine = line) }
        teardown()
        // Spoken after teardown, once the microphone and the floor hold have been released.
        line?.let { say(it) }
        val id = st.id
        scope.launch {
            delay(END_SCREEN_MS)
            // Resets only if no newer session has been claimed during the end screen.
            if (_ui.value.session?.id == id) reset()
        }
    }

    private fun teardown() {
        // Completed first, so that a waiting ring or countdown returns before the channel closes.
        answer?.complete(false)
        replyJob?.cancel()
        closeMic()
        engine?.close()
        engine = null
        channel?.close()
        route?.leave()
        route = null
        floorHold?.release()
        floorHold = null
        // Cleared so that the next session's first floor counts as a change.
        lastFloor = null
        jobs.forEach { it.cancel() }
        jobs = mutableListOf()
        TalkForegroundService.stop(c.app)
        TalkScreen.cancel(c.app)
        // Voice commands stop coming here.
        scope.launch(Dispatchers.Main) { c.voiceFirst.setTalkHook(null) }
    }

    private fun reset() {
        // Teardown runs here only for refusals that never reached onEnded.
        if (active) teardown()
        // The channel is kept through the end screen and dropped only here.
        channel = null
        _ui.value = Ui()
    }

    /** The talk screen became visible or hidden. */
    fun onScreen(visible: Boolean) {
        screen.value = visible
        if (!visible && _ui.value.talking) {
            // Push-to-talk gives the floor back. A call closes the microphone and the hang-up
            // spotter.
            if (_ui.value.session?.mode == TalkMode.PTT) releaseTalk() else closeMic()
            // The microphone stays closed until the talk screen is back in front.
            _ui.value.session?.let { TalkScreen.bringToFront(c.app, it) }
        } else if (visible && _ui.value.phase == Phase.LIVE
            && _ui.value.session?.mode == TalkMode.CALL && !_ui.value.talking) {
            // A call's microphone reopens when the screen returns.
            openMic()
        }
    }

    override fun onTalkCommand(command: TalkCommand): Boolean {
        val phase = _ui.value.phase
        val s = _ui.value.session ?: return false
        return when (command) {
            TalkCommand.ANSWER -> when {
                phase == Phase.RINGING -> {
                    answer()
                    true
                }
                phase == Phase.ANNOUNCING && s.mode == TalkMode.CALL -> {
                    answer()
                    true
                }
                // In push-to-talk with a free floor, "answer" means reply by voice.
                phase == Phase.LIVE && s.mode == TalkMode.PTT && s.floor == null -> {
                    replyByVoice()
                    true
                }
                else -> false
            }
            TalkCommand.DECLINE -> when (phase) {
                Phase.OFFERED, Phase.RINGING, Phase.ANNOUNCING -> {
                    hangUp(decline = true)
                    true
                }
                else -> false
            }
            // Always handled. hangUp does nothing without an active session.
            TalkCommand.END -> {
                hangUp(decline = false)
                true
            }
        }
    }

    // Local helpers.

    private fun say(text: String, onDone: (() -> Unit)? = null) {
        c.speech.say(text, SpeechPriority.CALL, onDone)
        c.captions.show(text)
    }

    /** Starts one voice-first listening turn, unless the microphone is open here. */
    private fun listenOnce() {
        // Skipped while the microphone is open here, so voice-first does not compete for it.
        if (_ui.value.talking) return
        if (!c.voiceFirst.enabled) return
        scope.launch(Dispatchers.Main) { runCatching { c.voiceFirst.listenNow() } }
    }

    /**
     * Runs on IO because Thread.sleep blocks until the chime finishes.
     */
    private suspend fun playChime() = withContext(Dispatchers.IO) {
        // Any audio failure is swallowed, so the session goes on without the chime.
        runCatching {
            val notes = listOf(659 to 120, 880 to 120, 1175 to 220)
            val pcm = Tones.notes(notes, CHIME_RATE, 0.8)
            // 16-bit PCM takes 2 bytes per sample. The static buffer holds exactly the samples.
            val byteLength = pcm.size * 2
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(CHIME_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(byteLength)
                .build()
            try {
                track.write(pcm, 0, pcm.size)
                track.play()
                log("chime")
                // For example, 12,000 samples at 24,000 per second gives 500 ms. Waiting 60 ms
                // more keeps release from cutting off the tail.
                val milliseconds = pcm.size * 1000L / CHIME_RATE
                Thread.sleep(milliseconds + 60)
            } finally {
                track.release()
            }
        }
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "FanoosTalk"
        const val CHIME_RATE = 24_000

        /** How long the end screen stays before the controller resets. */
        const val END_SCREEN_MS: Long = 2_500

        /** How long to wait for the talk screen to come to the front. */
        const val SCREEN_WAIT_MS: Long = 15_000

        /** The process-wide controller. */
        fun from(context: Context): TalkController =
            (context.applicationContext as AldebexApp).container.talk
    }
}
