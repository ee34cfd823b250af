package app.aldebex.senior.voice

import app.aldebex.engine.safety.ConfirmKind
import app.aldebex.engine.safety.SafetyCore
import app.aldebex.engine.safety.SafetyDecision
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.ContactResolver
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.IntentParser
import app.aldebex.engine.voice.ParseContext
import app.aldebex.model.AddressForm
import app.aldebex.senior.assistant.AgentJob
import app.aldebex.senior.assistant.AgentMessage
import app.aldebex.senior.assistant.AgentResult
import app.aldebex.senior.assistant.AgentRunner
import app.aldebex.senior.assistant.AgentUi
import app.aldebex.senior.core.Heard
import app.aldebex.senior.core.VoiceError
import app.aldebex.senior.core.VoiceInput
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

/**
 * The voice-first orchestrator: understand a turn → resolve the contact → safety decision →
 * execute → speak the outcome.
 *
 *  - Speech: one [SpeechQueue]. A mic tap silences the queue and listens.
 *  - Commands: the on-device [IntentParser] handles global controls, follow-ups and SOS;
 *    other turns go to the agent when one is available, else to the local parser.
 *  - Questions: [ask] speaks, listens and takes the answer either by voice (re-asking
 *    once) or by the buttons rendered from [ui].
 */
class VoiceFirst(
    private val scope: CoroutineScope,
    val queue: SpeechQueue,
    internal val earcons: EarconPlayer,
    private val input: VoiceInput,
    internal val host: VoiceHost,
    private val now: () -> Long = System::currentTimeMillis,
) {
    internal val _ui = MutableStateFlow(VoiceUi())
    val ui: StateFlow<VoiceUi> = _ui.asStateFlow()

    /**
     * tryEmit never suspends. With no collector, or with the 8-slot buffer full, the event is
     * lost.
     */
    private val _events = MutableSharedFlow<VoiceEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<VoiceEvent> = _events

    private var fullGuide = false
    private var form = AddressForm.SHOMA
    private var addressAs = ""
    @Volatile private var noVoiceTold = false
    internal var spot: VoiceSpot = VoiceSpot.OTHER
    private val guided = HashSet<VoiceSpot>()
    @Volatile private var hiddenSinceShown = false

    /* Short memory. Cleared after [MEMORY_MS] idle or when Home is reached. */
    private var lastActivity = 0L
    private var lastContactId: String? = null
    private var lastProposal: ActionProposal? = null
    private val agentJob = AgentJob(scope)
    internal var agentHistory: List<AgentMessage> = emptyList()
    private val agentUi: AgentUi = VoiceFirstAgentUi(this)

    @Volatile private var talk: TalkVoiceHook? = null
    fun setTalkHook(hook: TalkVoiceHook?) { talk = hook }

    /** Whether voice is on. */
    val enabled: Boolean get() = _ui.value.enabled

    private var pending: CompletableDeferred<Answer>? = null
    private var pendingQuestion: Question? = null
    private var turnJob: Job? = null

    /** Debug-screen hook: a transcript typed by hand goes through the real pipeline. */
    fun debugHeard(text: String) {
        val heard = Heard(text, source = Heard.Source.SYSTEM)
        _ui.update { it.copy(listening = false, transcript = text) }
        if (now() - lastActivity > MEMORY_MS) forget()
        lastActivity = now()
        val pq = pendingQuestion
        // A typed transcript answers the pending question when there is one.
        if (pq != null) answerQuestion(pq, heard, retry = 0) else command(heard, retry = 0)
    }

    /** Start listening unless already listening. */
    fun listenNow() {
        if (_ui.value.listening) return
        listen(answering = pendingQuestion)
    }

    /* ---- wiring from the ViewModel and consumers ---- */

    fun configure(
        enabled: Boolean,
        form: AddressForm,
        rate: Float,
        loud: Boolean,
        fullGuide: Boolean,
        voiceAvailable: Boolean,
        addressAs: String = "",
    ) {
        this.form = form
        this.addressAs = addressAs.trim()
        this.fullGuide = fullGuide
        queue.baseRate = rate
        earcons.loud = loud
        val was = _ui.value
        val wasEnabled = was.enabled
        _ui.update { it.copy(enabled = enabled, noVoice = enabled && !voiceAvailable) }
        if (enabled != wasEnabled ||
            (enabled && !voiceAvailable) != was.noVoice
        ) {
            VoiceLog.i("configure enabled=$enabled voiceAvailable=$voiceAvailable spot=$spot")
        }
        // Disabling cancels everything without speaking. Enabling speaks the current screen's
        // arrival line.
        if (!enabled && wasEnabled) cancelAll(silent = true)
        if (enabled && !wasEnabled) onScreen(spot)
        if (enabled && !voiceAvailable && !noVoiceTold) {
            scope.launch {
                delay(NO_VOICE_GRACE_MS)
                // Re-checked after the grace period because a later configure may have disabled
                // voice or found a voice.
                if (_ui.value.enabled && _ui.value.noVoice && !noVoiceTold) {
                    noVoiceTold = true
                    queue.say(ScreenGuide.noPersianVoice())
                }
            }
        }
    }

    /** The screen is visible again after [onHidden]. */
    fun onShown() {
        // Ignored unless onHidden came first, so the arrival line is not repeated on every show.
        if (!hiddenSinceShown) return
        hiddenSinceShown = false
        VoiceLog.i("shown spot=$spot enabled=$enabled")
        onScreen(spot)
    }

    /** A screen was entered: speak its arrival line, plus help when [fullGuide] or a tip on the first Home visit. */
    fun onScreen(newSpot: VoiceSpot) {
        spot = newSpot
        VoiceLog.i("onScreen $newSpot enabled=$enabled")
        if (!enabled) return
        if (newSpot == VoiceSpot.HOME) forget()   // reaching Home clears the short memory
        scope.launch {
            val facts = host.facts(newSpot)
            // Without an arrival line nothing is spoken, and the screen is not marked as guided.
            val line = ScreenGuide.arrival(newSpot, facts, form) ?: return@launch
            // add is true only on the first visit in this instance, so the tip and greeting play
            // once.
            val firstVisit = guided.add(newSpot)
            val extra = when {
                fullGuide -> ScreenGuide.help(newSpot, facts, form)
                firstVisit && newSpot == VoiceSpot.HOME -> ScreenGuide.tip(form)
                else -> null
            }
            /* Greet by the chosen form of address on the first Home visit. */
            val hello = if (firstVisit && newSpot == VoiceSpot.HOME && addressAs.isNotEmpty()) {
                "سلام ${addressAs}."
            } else null
            queue.say(listOfNotNull(hello, line, extra).joinToString(" "))
        }
    }

    /** Barge-in / mic tap: silence the queue, drop pending agent work, listen now. */
    fun onMicTap() {
        // A tap while listening ends the listening instead of restarting it.
        if (_ui.value.listening) {
            input.stop()
            return
        }
        queue.stop()
        // working is cleared only when an agent job was actually cancelled.
        if (agentJob.cancel()) _ui.update { it.copy(working = false) }
        listen(answering = pendingQuestion)
    }

    /* ---- listening ---- */

    private fun listen(answering: Question?, retry: Int = 0) {
        if (!input.hasPermission()) {
            _events.tryEmit(VoiceEvent.NeedMicPermission)
            return
        }
        if (!input.isAvailable()) {
            queue.say(ScreenGuide.touchOnly())
            return
        }
        earcons.play(Earcon.LISTEN)
        _ui.update { it.copy(listening = true, transcript = null, level = 0f) }
        input.start(object : VoiceInput.Listener {
            override fun onPartial(text: String) = _ui.update { it.copy(transcript = text) }
            override fun onLevel(level: Float) = _ui.update { it.copy(level = level) }
            override fun onWorking() {
                _ui.update { it.copy(working = true) }
                earcons.play(Earcon.WORKING)
                queue.say(ScreenGuide.oneMoment())
            }
            override fun onResult(text: String) = onHeard(Heard(text))
            override fun onHeard(heard: Heard) {
                _ui.update { it.copy(listening = false, working = false, transcript = heard.text, level = 0f) }
                earcons.play(Earcon.GOT_IT)
                if (now() - lastActivity > MEMORY_MS) forget()
                lastActivity = now()
                if (answering != null) answerQuestion(answering, heard, retry)
                else command(heard, retry)
            }
            override fun onError(error: VoiceError) {
                _ui.update { it.copy(listening = false, level = 0f) }
                when (error) {
                    VoiceError.NO_PERMISSION -> _events.tryEmit(VoiceEvent.NeedMicPermission)
                    VoiceError.NO_MATCH -> notHeard(answering, retry)
                    else -> {
                        earcons.play(Earcon.ERROR)
                        queue.say(ScreenGuide.touchOnly())
                        // A recognizer failure answers any pending question with Silence so its
                        // asker is not left waiting.
                        if (answering != null) resolve(Answer.Silence)
                    }
                }
            }
        })
    }

    private fun notHeard(answering: Question?, retry: Int) {
        earcons.play(Earcon.NOT_HEARD)
        host.count(VoiceCounter.RETRY)
        // One re-listen is allowed. After that, a question is answered with Silence and a command
        // simply ends.
        if (retry < 1) {
            queue.say(ScreenGuide.notHeard(form)) { listen(answering, retry + 1) }
        } else if (answering != null) {
            resolve(Answer.Silence)
        }
    }

    /* ---- the dialog primitive ---- */

    /** Ask the user something and wait for the answer. Timeout, stop and screen exit
     *  answer [Answer.Silence]. */
    suspend fun ask(question: Question): Answer {
        val deferred = CompletableDeferred<Answer>()
        pending?.complete(Answer.Silence)   // a question is never left dangling
        pending = deferred
        pendingQuestion = question
        val labels = when (question.kind) {
            // Yes/no shows no labels; the yesNo flag renders its buttons.
            QuestionKind.YES_NO -> emptyList()
            QuestionKind.DOSE -> question.choices
            QuestionKind.CHOICE -> question.choices
        }
        _ui.update {
            it.copy(
                question = QuestionUi(
                    prompt = question.prompt,
                    choices = labels,
                    yesNo = question.kind == QuestionKind.YES_NO,
                ),
            )
        }
        queue.say(question.prompt, priority = question.priority) {
            // The prompt may finish after the question was answered, timed out or replaced.
            // Listening then would attach the mic to a question nobody awaits.
            if (pending === deferred && enabled) listen(answering = question)
        }
        return try {
            withTimeoutOrNull(QUESTION_TIMEOUT_MS) { deferred.await() } ?: Answer.Silence
        } finally {
            // Only the question that still owns pending cleans up. A newer ask has already
            // replaced it, so clearing here would drop that question and cancel its listening.
            if (pending === deferred) {
                pending = null
                pendingQuestion = null
                input.cancel()
                _ui.update { it.copy(question = null, listening = false) }
            }
        }
    }

    /** Button fallback: the i-th rendered choice. */
    fun onChoice(index: Int) {
        val q = pendingQuestion
        val answer = if (q?.kind == QuestionKind.DOSE) {
            // An index outside DOSE_CHOICES answers DOSE_UNSURE. A button carries no minutes.
            val intent = DOSE_CHOICES.getOrNull(index) ?: Intent.DOSE_UNSURE
            Answer.Dose(intent, null)
        } else {
            Answer.Choice(index)
        }
        onAnswerButton(answer)
    }

    /** Button fallback: answer the pending question. */
    fun onAnswerButton(answer: Answer) {
        // Listening and speech stop first so that no re-prompt follows a button answer.
        input.cancel()
        queue.stop()
        _ui.update { it.copy(listening = false) }
        resolve(answer)
    }

    private fun resolve(answer: Answer) {
        // A late answer with no question pending is ignored.
        val p = pending ?: return
        pending = null
        pendingQuestion = null
        _ui.update { it.copy(question = null) }
        p.complete(answer)
    }

    private fun answerQuestion(question: Question, heard: Heard, retry: Int) {
        scope.launch {
            val ctx = host.parseContext(
                question.kind == QuestionKind.YES_NO,
                question.kind == QuestionKind.DOSE,
            )
            val p = IntentParser.parse(heard.text, ctx)
            val said = heard.text.trim()
            val answer: Answer? = when {
                // Repeating re-asks with the same retry count, so it does not use up the one
                // retry.
                p.intent == Intent.VOICE_REPEAT -> {
                    queue.say(question.prompt, priority = question.priority) { listen(question, retry) }
                    return@launch
                }
                // Stop and cancel answer every kind of question with a plain no.
                p.intent == Intent.VOICE_STOP || p.intent == Intent.CANCEL -> {
                    queue.stop()
                    Answer.No()
                }
                question.kind == QuestionKind.YES_NO && p.intent == Intent.CONFIRM_YES -> Answer.Yes
                question.kind == QuestionKind.YES_NO && p.intent == Intent.CONFIRM_NO -> Answer.No()
                /* "نه، بعد از شام" carries a correction; a plain "نه" cancels. */
                question.kind == QuestionKind.YES_NO &&
                    (said.startsWith("نه") || said.startsWith("نخیر")) ->
                    Answer.No(correction(heard.text))
                question.kind == QuestionKind.DOSE && p.intent in DOSE_INTENTS ->
                    Answer.Dose(p.intent, p.slots.minutes)
                question.kind == QuestionKind.CHOICE -> {
                    val idx = ChoiceMatcher.match(question.choices, heard.text)
                    if (idx != null) Answer.Choice(idx) else null
                }
                else -> null
            }
            if (answer != null) resolve(answer) else retryQuestion(question, retry)
        }
    }

    /* The answer could not be classified: say the question again once, then leave it to
     * the buttons. Nothing executes from an unclassified answer. */
    private fun retryQuestion(question: Question, retry: Int) {
        host.count(VoiceCounter.RETRY)
        earcons.play(Earcon.NOT_HEARD)
        if (retry < 1) {
            val prompt = if (question.kind == QuestionKind.YES_NO)
                ScreenGuide.yesOrNo(form) else question.prompt
            queue.say(ScreenGuide.notUnderstood(form) + " " + prompt) {
                listen(question, retry + 1)
            }
        } else {
            host.count(VoiceCounter.CHOICES_SHOWN)
            queue.say(ScreenGuide.didYouMean(form))   // the buttons are the answer now
        }
    }

    /** The clause after a leading "نه"/"نخیر", or null when nothing follows it. */
    private fun correction(text: String): String? {
        // Example: "نه، بعد از شام" gives "بعد از شام", and a bare "نه" gives "" and so null.
        // "نخیر" is removed first because it does not begin with "نه".
        val rest = text.trim()
            .removePrefix("نخیر").removePrefix("نه")
            .trim().trimStart('،', ',').trim()
        return rest.ifBlank { null }
    }

    /* ---- commands ---- */

    private fun command(heard: Heard, retry: Int) {
        host.count(VoiceCounter.TURN)
        // A new command cancels the turn still running, so only one turn runs at a time.
        turnJob?.cancel()
        turnJob = scope.launch { runTurn(heard, retry) }
    }

    private suspend fun runTurn(heard: Heard, retry: Int) {
        if (now() - lastActivity > MEMORY_MS) forget()

        /* While the assistant is open the mic is the conversation: offer the turn to it
         * first. It may decline and the command flows on through the normal pipeline below. */
        val hook = talk?.takeIf { it.active }
        val parsed = host.parseContext()
        // talkActive lets the parser produce the TALK_* intents.
        val ctx = parsed.copy(talkActive = hook != null)
        val text = preferredText(heard, ctx)
        val local = IntentParser.parse(text, ctx)
        if (hook != null) {
            val cmd = when (local.intent) {
                Intent.TALK_ANSWER -> TalkCommand.ANSWER
                Intent.TALK_END -> TalkCommand.END
                Intent.TALK_DECLINE -> TalkCommand.DECLINE
                else -> null
            }
            // A hook that declines the command returns false, and the turn continues below.
            if (cmd != null && hook.onTalkCommand(cmd)) return
        }
        if (handleGlobal(local)) {
            host.count(VoiceCounter.UNDERSTOOD)
            return
        }

        /* Follow-ups from the short memory and an explicit SOS stay on-device. */
        followUp(heard.text)?.let {
            handleLocal(it, heard, retry)
            return
        }
        // SOS never goes to the agent.
        if (local.intent == Intent.SOS) {
            handleLocal(local, heard, retry)
            return
        }

        val agent = host.agent(agentUi)
        if (agent == null) {       // no agent: local parse only
            handleLocal(local, heard, retry)
            return
        }

        host.count(VoiceCounter.CLOUD_TURN)
        _ui.update { it.copy(working = true) }
        val done = CompletableDeferred<AgentResult>()
        agentJob.start(commandAgent(agent, text, this, done))
        val result = done.await()
        _ui.update { it.copy(working = false) }
        when (result) {
            is AgentResult.Final -> {
                agentHistory = AgentRunner.trim(result.history, MAX_HISTORY)
                host.count(VoiceCounter.UNDERSTOOD)
                earcons.play(Earcon.DONE)
                // An unsayable reply falls back to the stopped line.
                queue.say(result.text.takeIf { SpeechQueue.sayable(it) } ?: ScreenGuide.stopped())
                return
            }
            is AgentResult.Interrupted -> {
                earcons.play(Earcon.ERROR)
                queue.say(INTERRUPTED)
                return
            }
            // Cancelled comes from a mic tap, onHidden or cancelAll; nothing is spoken.
            AgentResult.Cancelled -> return
            // Only Unavailable falls through to the local parser.
            AgentResult.Unavailable -> host.count(VoiceCounter.CLOUD_FALLBACK)
        }
        // The agent was unavailable: give the turn to the local parser.
        handleLocal(local, heard, retry)
    }

    /** For a server transcript, prefer the phone's own alternative when the server text
     *  does not parse but the alternative does, or when both parse to different intents. */
    private fun preferredText(heard: Heard, ctx: ParseContext): String {
        if (heard.source != Heard.Source.SERVER) return heard.text
        val alt = heard.alternatives.firstOrNull() ?: return heard.text
        val a = IntentParser.parse(heard.text, ctx).intent
        val b = IntentParser.parse(alt, ctx).intent
        // Example: the server text parses to UNKNOWN and the first alternative parses to a call,
        // so the alternative wins. When both parse to different intents the alternative also wins.
        // When they agree, or the alternative is UNKNOWN, the server text stays.
        return if ((a == Intent.UNKNOWN && b != Intent.UNKNOWN) ||
            (a != Intent.UNKNOWN && b != Intent.UNKNOWN && a != b)
        ) alt else heard.text
    }

    /** "بهش پیام بده…" / "همونو بفرست" resolved against the short memory. */
    private suspend fun followUp(text: String): ActionProposal? {
        // Zero-width non-joiners and spaces are removed so that spellings like "همونو بفرست" and
        // "همونوبفرست" match the same key.
        val t = text.replace("\u200C", "").replace(" ", "")
        /* "همونو بفرست" repeats the last message proposal. */
        lastProposal?.let { last ->
            if (last.intent == Intent.MESSAGE &&
                (t.contains("همونوبفرست") || t.contains("دوبارهبفرست") || t.contains("همینوبفرست"))
            ) return last
        }
        val id = lastContactId ?: return null
        if (!(t.startsWith("بهشبگو") || t.startsWith("بهشپیامبده") ||
                t.startsWith("بهشزنگبزن") || t.startsWith("دوبارهبهشزنگبزن"))
        ) return null
        val ctx = host.parseContext()
        // The remembered id may no longer be in the contacts. The follow-up then yields null and
        // the turn continues normally.
        val contact = ctx.contacts.find { it.id == id } ?: return null
        // The leading "بهش" becomes "به <name>" so the parser resolves the remembered contact by
        // name. The match is anchored at the start and allows leading whitespace.
        val rewritten = text.replaceFirst(Regex("^\\s*بهش"), "به ${contact.name}")
        return IntentParser.parse(rewritten, ctx)
    }

    /** Global controls answered by the assistant directly. @return whether it was handled. */
    private suspend fun handleGlobal(p: ActionProposal): Boolean {
        when (p.intent) {
            Intent.VOICE_REPEAT -> if (!queue.repeat()) queue.say(ScreenGuide.nothingToRepeat())
            Intent.VOICE_LOUDER -> {
                earcons.loud = true
                _events.tryEmit(VoiceEvent.Louder)
                queue.say(ScreenGuide.louder())
            }
            Intent.VOICE_SLOWER -> {
                queue.slower()
                queue.say(ScreenGuide.slower())
            }
            Intent.VOICE_FASTER -> {
                queue.faster()
                queue.say(ScreenGuide.faster())
            }
            Intent.VOICE_STOP -> queue.stop()
            Intent.HELP -> queue.say(ScreenGuide.help(spot, host.facts(spot), form))
            Intent.CANCEL -> {
                queue.stop()
                queue.say(ScreenGuide.stopped())
            }
            Intent.NAVIGATE -> {
                val screen = p.slots.screen ?: return false
                /* Navigation still passes the safety core, which may refuse it. */
                val decision = SafetyCore.decide(p, host.safety())
                if (decision is SafetyDecision.Refuse) {
                    queue.say(decision.message)
                    return true
                }
                host.navigate(screen)
            }
            else -> return false
        }
        return true
    }

    private suspend fun handleLocal(p: ActionProposal, heard: Heard, retry: Int) {
        when (val decision = SafetyCore.decide(p, host.safety())) {
            is SafetyDecision.Execute -> execute(p)
            is SafetyDecision.Refuse -> {
                earcons.play(Earcon.ERROR)
                queue.say(decision.message)
            }
            is SafetyDecision.Clarify -> clarify(p, decision, heard, retry)
            is SafetyDecision.Confirm -> confirm(p, decision)
        }
    }

    private suspend fun clarify(
        p: ActionProposal,
        d: SafetyDecision.Clarify,
        heard: Heard,
        retry: Int,
    ) {
        val c = d.clarification
        // A which-contact clarification with no candidates falls through to the open question
        // below.
        if (c.kind == ClarificationKind.WHICH_CONTACT && c.candidates.isNotEmpty()) {
            val answer = ask(Question(c.question, QuestionKind.CHOICE, c.candidates.map { it.label }))
            // Silence, a no, or an index outside the candidates ends the command without action or
            // speech.
            val picked = (answer as? Answer.Choice)?.let { c.candidates.getOrNull(it.index) } ?: return
            val ctx = host.parseContext()
            val contact = ctx.contacts.find { it.id == picked.id } ?: return
            val filled = p.copy(
                slots = p.slots.copy(
                    contactId = contact.id,
                    contactName = contact.name,
                    phoneNumber = contact.phones.firstOrNull(),
                    confirmed = true,
                ),
                needsClarification = null,
                confidence = max(p.confidence, 0.9f),
            )
            // The filled proposal goes through the safety core again and may still need
            // confirmation.
            handleLocal(filled, heard, retry)
            return
        }
        if (c.kind == ClarificationKind.NOT_UNDERSTOOD || c.kind == ClarificationKind.NOT_HEARD) {
            notUnderstood(heard, retry)
            return
        }
        /* Any other missing piece ("برای چه روزی؟"): ask it openly and listen. */
        queue.say(c.question) { listen(null, retry) }
    }

    /** Nothing actionable. Retry once, then offer the best guesses. */
    private suspend fun notUnderstood(heard: Heard, retry: Int) {
        earcons.play(Earcon.NOT_HEARD)
        if (retry < 1) {
            host.count(VoiceCounter.RETRY)
            queue.say(ScreenGuide.notUnderstood(form)) { listen(null, retry + 1) }
            return
        }
        /* Candidates: every transcript the recognizer offered that parses without needing
         * clarification, else options for the screen. */
        val ctx = host.parseContext()
        // The heard text comes first, so it wins when distinctBy keeps the first of several
        // transcripts with the same intent and slots. At most three guesses are offered.
        val guesses = (listOf(heard.text) + heard.alternatives)
            .mapNotNull { t -> IntentParser.parse(t, ctx).takeIf { it.intent != Intent.UNKNOWN && it.needsClarification == null }?.let { t to it } }
            .distinctBy { it.second.intent to it.second.slots }
            .take(3)
        // When no transcript parses cleanly, the screen's own options are offered instead.
        val choices = guesses.map { it.first }.ifEmpty {
            ScreenGuide.options(spot, host.facts(spot), form).take(3)
        }
        host.count(VoiceCounter.CHOICES_SHOWN)
        val picked = ask(Question(ScreenGuide.didYouMean(form) + " " + choices.joinToString("، ") + "؟", QuestionKind.CHOICE, choices))
        val said = (picked as? Answer.Choice)?.let { choices.getOrNull(it.index) } ?: run {
            host.count(VoiceCounter.NOT_UNDERSTOOD)
            return
        }
        /* Re-resolve the chosen text. */
        val ctx2 = host.parseContext()
        val proposal = IntentParser.parse(said, ctx2)
        if (handleGlobal(proposal)) return
        // retry = 1 means a further failure offers choices again rather than another "say again"
        // round.
        handleLocal(proposal, Heard(said), retry = 1)
    }

    private suspend fun confirm(p: ActionProposal, d: SafetyDecision.Confirm) {
        // SOS is never confirmed by voice here; the UI takes over through the StartSos event.
        if (p.intent == Intent.SOS) {
            _events.tryEmit(VoiceEvent.StartSos)
            return
        }
        // Remembered before asking, so a follow-up like "بهش زنگ بزن" still finds the contact even
        // if this is declined.
        remember(p)
        when (d.kind) {
            ConfirmKind.CANCEL_WINDOW -> {
                /* Silence or any answer but "نه" lets it go ahead; the hint names the exit. */
                val window = (d.cancelWindowS ?: 5) * 1000L + ANNOUNCE_MS
                val prompt = d.prompt + " " + cancelHint()
                // A timeout cancels the inner ask, whose finally clears the question; the null
                // result is not Answer.No, so silence lets the action run. Only a "نه", stop or
                // cancel answer prevents it.
                val answer = withTimeoutOrNull(window) { ask(Question(prompt)) }
                if (answer is Answer.No) {
                    queue.say(NOT_DONE)
                    return
                }
                execute(p)
            }
            ConfirmKind.EXPLICIT_YES, ConfirmKind.DOUBLE_YES -> {
                val yesNo = ScreenGuide.heardBack(d.prompt)
                val first = ask(Question(yesNo))
                val answer = if (first == Answer.Yes && d.kind == ConfirmKind.DOUBLE_YES) {
                    // The second question is asked only after a first yes. Its answer alone
                    // decides.
                    ask(Question(SafetyCoreAreYouSure.of(form)))
                } else first
                if (answer == Answer.Yes) {
                    execute(p)
                    return
                }
                /* The answer was not yes. A correction clause ("نه، بعد از شام") is worth
                 * exactly one more pass through normal resolution — it may find another
                 * candidate, which then goes around the whole gate again. Anything else
                 * ("نه", a question, chatter) ends the command without an action. */
                val rest = (answer as? Answer.No)?.rest
                // rest is null for Silence, a choice, or a plain "نه" with nothing after it.
                if (rest == null) {
                    queue.say(NOT_DONE)
                } else {
                    corrected(p, rest)
                }
            }
        }
    }

    /** The spoken way out of a cancel window, in the user's form of address. */
    private fun cancelHint(): String = when (form) {
        AddressForm.TO -> "برای لغو بگو نه."
        else -> "برای لغو بگویید نه."
    }

    private suspend fun corrected(p: ActionProposal, rest: String) {
        /* Only a replaced recipient is applied to the proposal; anything else goes back
         * through [command] as a new turn. */
        val ctx = host.parseContext()
        val name = rest.trim()
            .removePrefix("به ").removePrefix("برای ")
            .removeSuffix(" بگو").trim()
        val found = ContactResolver.resolve(name, ctx.contacts) as? ContactResolver.Resolution.Found
        if (found == null || (p.intent != Intent.MESSAGE && p.intent != Intent.CALL)) {
            // command cancels turnJob, which is the turn running this code, and starts a fresh
            // one. Returning at once keeps the cancelled turn from doing more.
            command(Heard(rest), 1)
            return
        }
        val contact = found.contact
        val repaired = p.copy(
            slots = p.slots.copy(
                contactId = contact.id,
                contactName = contact.name,
                phoneNumber = contact.phones.firstOrNull(),
                confirmed = true,
                query = name,
            ),
            needsClarification = null,
        )
        handleLocal(repaired, Heard(rest), 1)
    }

    private suspend fun execute(p: ActionProposal) {
        remember(p)
        host.count(VoiceCounter.UNDERSTOOD)
        val line = host.execute(p)
        earcons.play(Earcon.DONE)
        if (line != null) queue.say(line)
    }

    private fun remember(p: ActionProposal) {
        // A proposal without a contact keeps the previously remembered one.
        p.slots.contactId?.let { lastContactId = it }
        if (p.intent == Intent.MESSAGE) lastProposal = p
    }

    private fun forget() {
        lastContactId = null
        lastProposal = null
        agentHistory = emptyList()
        // Forgetting also resets the speech queue's session.
        queue.resetSession()
    }

    /* ---- public helpers for consumers ---- */

    /** Speaks [text] when voice is enabled. */
    fun announce(text: String, priority: SpeechPriority) {
        if (enabled) queue.say(text, priority)
    }

    /** The app left the screen: stop listening, drop agent work, unblock any questioner. */
    fun onHidden() {
        hiddenSinceShown = true
        input.cancel()
        agentJob.cancel()
        _ui.update { it.copy(listening = false, working = false) }
        // Completing pending unblocks ask, whose finally then clears the question from the UI.
        resolve(Answer.Silence)
    }

    private fun cancelAll(silent: Boolean) {
        input.cancel()
        agentJob.cancel()
        turnJob?.cancel()
        queue.stop()
        resolve(Answer.Silence)
        _ui.update { it.copy(listening = false, working = false, transcript = null, question = null) }
        if (!silent) queue.say(ScreenGuide.stopped())
    }

    companion object {
        const val NOT_DONE = "انجام ندادم."
        /** Spoken when the connection drops during an agent turn. */
        const val INTERRUPTED =
            "ارتباط با سرور قطع شد. کار نیمه\u200cتمام ماند. دوباره بگویید."
        /** Extra time on top of a cancel window. */
        const val ANNOUNCE_MS = 4000L
        /**
         * 45 s without an answer yields Silence.
         */
        const val QUESTION_TIMEOUT_MS = 45_000L
        /**
         * 3 * 60_000 = 180000 ms, that is three minutes.
         */
        const val MEMORY_MS = 3 * 60_000L
        const val MAX_HISTORY = 12
        /** Grace before "no Persian voice": an engine may still be initializing. */
        const val NO_VOICE_GRACE_MS = 8_000L

        /** Intents that answer a dose question. */
        private val DOSE_INTENTS = setOf(Intent.DOSE_TAKEN, Intent.DOSE_SNOOZE, Intent.DOSE_UNSURE)
        /** The dose question's button choices, in order. */
        val DOSE_CHOICES = listOf(Intent.DOSE_TAKEN, Intent.DOSE_SNOOZE, Intent.DOSE_UNSURE)
        /**
         * Index-aligned with DOSE_CHOICES, which onChoice uses to map button indexes.
         */
        val DOSE_LABELS = listOf("خوردم", "بعداً", "یادم نیست")
    }
}
