package app.aldebex.senior.assistant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.safety.ConfirmKind
import app.aldebex.engine.safety.ConfirmationFlow
import app.aldebex.engine.safety.SafetyDecision
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Candidate
import app.aldebex.engine.voice.ClarificationKind
import app.aldebex.engine.voice.Intent
import app.aldebex.model.VoiceReplies
import app.aldebex.senior.R
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.VoiceError
import app.aldebex.senior.core.VoiceInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the assistant panel. The screen gets an [AssistantUiState] and a
 * SharedFlow of [AssistantEvent]s (open Reader/Today/SOS, request mic permission).
 *
 * Every behaviour decision is delegated:
 *  - what the user meant → [AssistantEngine.interpret]
 *  - whether it may run / the confirmation dialogue → [ConfirmationFlow]
 *  - every side effect → [ActionExecutor]
 *  - every reply is spoken and shown → [Speaker] + [CaptionBus]
 *
 * State transitions are CAS loops over [MutableStateFlow] so that voice
 * callbacks, the confirmation timers and the user's taps do not lose each
 * other's updates.
 */
class AssistantViewModel(
    private val voice: VoiceInput,
    private val speaker: Speaker,
    private val captions: CaptionBus,
    private val executor: ActionExecutor,
    private val contextProvider: suspend () -> AssistantContext,
    private val text: (Int, Array<out Any>) -> String,
    private val todaySummary: suspend () -> String,
) : ViewModel() {

    private val _state = MutableStateFlow(
        AssistantUiState(recognizerAvailable = voice.isAvailable()),
    )
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()

    /**
     * With no collector these events are lost. With a slow collector up to 8 wait in the buffer;
     * beyond that tryEmit returns false and the event is dropped.
     */
    private val _events = MutableSharedFlow<AssistantEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<AssistantEvent> = _events

    /** The ask currently being confirmed, if any. */
    private var flow: ConfirmationFlow? = null

    /** The proposal a pending flow guards, executed only on a true answer. */
    private var pending: ActionProposal? = null

    /** A pending timer: the cancel window or the question's answer timeout. */
    private var timer: Job? = null

    /** Localised string from the [text] resolver. */
    private fun resolveString(res: Int, vararg args: Any): String = text(res, args)

    // ── Microphone ──────────────────────────────────────────────────────────

    /** Tap on the mic: listen, or stop if already listening. */
    fun onMic() {
        when (_state.value.phase) {
            AssistantPhase.LISTENING -> voice.stop()
            else -> listen()
        }
    }

    /**
     * Result of the system permission prompt. On a grant listening starts
     * immediately; on a denial the panel switches to typing and says why.
     */
    fun onMicPermissionResult(granted: Boolean) {
        // A denial forces typing on; a grant leaves the typing choice as it was.
        _state.update { it.copy(micDenied = !granted, typing = !granted || it.typing) }
        if (granted) listen() else say(resolveString(R.string.assistant_mic_denied))
    }

    private fun listen() {
        if (!voice.hasPermission()) {
            // The keyboard stays closed; the Activity asks for the permission.
            _state.update { it.copy(micDenied = true) }
            _events.tryEmit(AssistantEvent.RequestMicPermission)
            return
        }
        if (!voice.isAvailable()) {
            _state.update { it.copy(recognizerAvailable = false, typing = true) }
            say(resolveString(R.string.assistant_no_recognizer))
            return
        }
        speaker.stop() // never listen over our own voice
        _state.update { it.copy(phase = AssistantPhase.LISTENING, utterance = null, level = 0f) }
        voice.start(object : VoiceInput.Listener {
            override fun onPartial(partial: String) =
                _state.update { s -> s.copy(utterance = partial) }

            override fun onLevel(level: Float) =
                _state.update { s -> s.copy(level = level) }

            override fun onResult(text: String) = onUtterance(text)

            override fun onError(error: VoiceError) {
                when (error) {
                    VoiceError.NO_MATCH -> {
                        backToWaiting()
                        say(resolveString(R.string.assistant_not_heard))
                    }
                    VoiceError.NO_PERMISSION -> {
                        backToWaiting()
                        _state.update { it.copy(micDenied = true) }
                        _events.tryEmit(AssistantEvent.RequestMicPermission)
                    }
                    else -> {
                        backToWaiting()
                        _state.update { it.copy(recognizerAvailable = false, typing = true) }
                        say(resolveString(R.string.assistant_no_recognizer))
                    }
                }
            }
        })
    }

    /** The panel was hidden: stop listening and drop any open confirmation. */
    fun onHidden() {
        // Hiding the panel is never an answer to a pending action: it stops
        // microphone capture and drops the question without authorising it.
        voice.cancel()
        // Only acts when a question is open or the mic is listening, so a finished reply stays on
        // the panel. A contact list still on screen keeps the panel in CLARIFY.
        if (flow != null || _state.value.phase == AssistantPhase.LISTENING) {
            timer?.cancel()
            flow = null
            // A contact list still on screen keeps its proposal so a choice can still be made.
            if (_state.value.candidates.isEmpty()) pending = null
            _state.update {
                it.copy(
                    phase = if (it.candidates.isNotEmpty()) {
                        AssistantPhase.CLARIFY
                    } else {
                        AssistantPhase.IDLE
                    },
                    confirm = null,
                    level = 0f,
                )
            }
        }
    }

    /** Back to waiting, restoring a question that is still open. */
    private fun backToWaiting() {
        val s = _state.value
        val phase = when {
            // An open confirmation takes precedence over a contact list, so a failed listen while
            // confirming returns to the question.
            s.confirm != null -> AssistantPhase.CONFIRM
            s.candidates.isNotEmpty() -> AssistantPhase.CLARIFY
            else -> AssistantPhase.IDLE
        }
        _state.update { it.copy(phase = phase, level = 0f) }
    }

    /** Switch to typing (the no-microphone path, and the fallback). */
    fun showKeyboard() = _state.update { it.copy(typing = true) }

    // ── Interpreting ────────────────────────────────────────────────────────

    fun onUtterance(utterance: String) {
        val reading = utterance.trim()
        // Blank input is ignored and leaves the phase unchanged.
        if (reading.isEmpty()) return
        _state.update {
            it.copy(
                phase = AssistantPhase.THINKING,
                utterance = reading,
                level = 0f,
            )
        }
        viewModelScope.launch {
            val context = contextProvider()
            // The open flow is read once, after the context load, and that same snapshot decides
            // both how the words are interpreted and whether yes/no may answer it.
            val open = flow
            val interpretation = AssistantEngine.interpret(reading, context, open != null)

            // A recognised cancel always wins — wherever we are, we stop there.
            if (interpretation.proposal.intent == Intent.CANCEL) {
                cancelAll()
                return@launch
            }

            // While a dialogue is open, the confirmation words answer it and
            // anything else is a fresh request.
            if (open != null && interpretation.proposal.intent in setOf(Intent.CONFIRM_YES, Intent.CONFIRM_NO)) {
                answer(interpretation.proposal.intent)
                return@launch
            }

            handle(interpretation.proposal, interpretation.decision)
        }
    }

    /** A button answers exactly like the spoken yes wherever the spoken yes would. */
    fun onYes() = answer(Intent.CONFIRM_YES)

    fun onNo() = answer(Intent.CONFIRM_NO)

    /**
     * Close the dialogue: stop hearing, forget everything pending, and say so.
     * Nothing the user started is done in their name.
     */
    fun cancelAll() {
        // The timer is cancelled first so no pending timeout fires after the reset.
        timer?.cancel()
        voice.cancel()
        flow = null
        pending = null
        _state.update {
            it.copy(
                phase = AssistantPhase.IDLE,
                utterance = null,
                confirm = null,
                candidates = emptyList(),
            )
        }
        // The cancelled reply is spoken even when nothing was open.
        say(resolveString(R.string.assistant_cancelled))
    }

    /** Choosing one of several contacts that all matched the name said. */
    fun onCandidate(candidate: Candidate) {
        // A choice made when no proposal is held is ignored.
        val held = pending ?: return
        viewModelScope.launch {
            val context = contextProvider()
            // A contact missing from the fresh context is ignored silently.
            val contact = context.contacts.firstOrNull { it.id == candidate.id } ?: return@launch
            val chosen = AssistantEngine.choose(held, contact, context.blueprint)
            // The list is cleared before handle, which may set a new one.
            _state.update { it.copy(candidates = emptyList()) }
            // Re-enter the decision with the chosen contact.
            handle(chosen.proposal, chosen.decision)
        }
    }

    // ── Carrying the decision out ───────────────────────────────────────────

    private suspend fun handle(proposal: ActionProposal, decision: SafetyDecision) {
        // Cancelled first so a countdown or answer timeout from an earlier question cannot call
        // onTimeout on whatever flow comes next.
        timer?.cancel()
        // Any decision other than Confirm drops an open question, so a fresh request made
        // mid-dialogue replaces it; a Confirm decision installs its own flow further down.
        if (decision !is SafetyDecision.Confirm) flow = null

        when (decision) {
            is SafetyDecision.Execute -> execute(proposal)

            is SafetyDecision.Refuse -> {
                _state.update {
                    it.copy(
                        phase = AssistantPhase.DONE,
                        confirm = null,
                        candidates = emptyList(),
                    )
                }
                say(decision.message)
            }

            is SafetyDecision.Clarify -> {
                pending = proposal
                val q = decision.clarification
                _state.update {
                    it.copy(
                        phase = if (q.kind == ClarificationKind.WHICH_CONTACT) {
                            AssistantPhase.CLARIFY
                        } else {
                            AssistantPhase.IDLE
                        },
                        confirm = null,
                        candidates = if (q.kind == ClarificationKind.WHICH_CONTACT) {
                            q.candidates
                        } else {
                            emptyList()
                        },
                    )
                }
                say(q.question)
            }

            is SafetyDecision.Confirm -> {
                // SOS is handed to the SOS screen rather than confirmed here.
                if (proposal.intent == Intent.SOS) {
                    executor.startSos()
                    _events.tryEmit(AssistantEvent.OpenSos)
                    _state.update { it.copy(phase = AssistantPhase.DONE, confirm = null) }
                    return
                }

                // Stored before the context load so it is already held when the flow opens; any
                // earlier question is dropped first so no answer can reach it meanwhile.
                flow = null
                pending = proposal
                val context = contextProvider()
                val opened = ConfirmationFlow(
                    decision = decision,
                    addressForm = context.blueprint.addressForm,
                )
                flow = opened

                _state.update { state ->
                    state.copy(
                        phase = AssistantPhase.CONFIRM,
                        confirm = ConfirmUi(
                            prompt = decision.prompt,
                            cancelWindow = decision.kind == ConfirmKind.CANCEL_WINDOW,
                            secondsLeft = decision.cancelWindowS,
                            step = if (decision.kind == ConfirmKind.DOUBLE_YES) {
                                resolveString(
                                    R.string.assistant_step,
                                    PersianDigits.toPersian(1),
                                    PersianDigits.toPersian(2),
                                )
                            } else {
                                null
                            },
                            contactName = proposal.slots.contactName,
                        ),
                        candidates = emptyList(),
                    )
                }
                say(decision.prompt)

                if (decision.kind == ConfirmKind.CANCEL_WINDOW) {
                    // A cancel window without a length counts down 5 seconds.
                    startCancelWindow(decision.cancelWindowS ?: 5)
                } else {
                    startAnswerTimeout()
                }
            }
        }
    }

    /** Count the cancel window down, then let the flow decide on the timeout. */
    private fun startCancelWindow(seconds: Int) {
        timer?.cancel()
        timer = viewModelScope.launch {
            var left = seconds
            // With seconds = 5 the panel shows 5, 4, 3, 2, 1 for a second each and the timeout
            // fires after 5 s; 0 never appears, and a value of 0 or less times out at once.
            while (left > 0) {
                _state.update { s ->
                    s.copy(confirm = s.confirm?.copy(secondsLeft = left))
                }
                delay(1_000)
                left--
            }
            // The flow may have been answered, cancelled or replaced while counting down; only a
            // flow still open is timed out.
            val open = flow ?: return@launch
            onStep(open.onTimeout())
        }
    }

    /** An unanswered question times out after [ANSWER_TIMEOUT_MS]. */
    private fun startAnswerTimeout() {
        timer?.cancel()
        timer = viewModelScope.launch {
            delay(ANSWER_TIMEOUT_MS)
            val open = flow ?: return@launch
            onStep(open.onTimeout())
        }
    }

    private fun answer(intent: Intent) {
        // Taps or spoken answers with no open question do nothing. The timer is cancelled before
        // the answer is applied, so the timeout cannot also step the same flow.
        val open = flow ?: return
        timer?.cancel()
        viewModelScope.launch { onStep(open.onAnswer(intent)) }
    }

    private suspend fun onStep(step: ConfirmationFlow.Step) {
        when (step) {
            ConfirmationFlow.Step.Proceed -> {
                // Read before execute, which clears pending itself; Proceed with nothing held only
                // closes the dialogue.
                val held = pending
                flow = null
                _state.update { it.copy(confirm = null) }
                if (held != null) execute(held)
            }

            ConfirmationFlow.Step.Abort -> {
                flow = null
                pending = null
                _state.update { it.copy(phase = AssistantPhase.DONE, confirm = null) }
                say(resolveString(R.string.assistant_not_done))
            }

            is ConfirmationFlow.Step.AskAgain -> {
                flow = step.next
                _state.update { s ->
                    s.copy(
                        phase = AssistantPhase.CONFIRM,
                        confirm = s.confirm?.copy(
                            prompt = step.prompt,
                            step = if (step.next.yesCount > 0) {
                                resolveString(
                                    R.string.assistant_step,
                                    PersianDigits.toPersian(2),
                                    PersianDigits.toPersian(2),
                                )
                            } else {
                                s.confirm?.step
                            },
                        ),
                    )
                }
                say(step.prompt)
                // Every re-asked question gets the full answer timeout, even one reached from a
                // cancel window.
                startAnswerTimeout()
            }
        }
    }

    /** Run a proposal and say, in words, what happened. */
    private suspend fun execute(p: ActionProposal) {
        val context = contextProvider()
        // Cleared before the action runs, so this proposal is not left pending whether the action
        // succeeds or fails.
        pending = null
        val slots = p.slots

        val reply = when (p.intent) {
            Intent.CALL -> {
                val number = slots.phoneNumber
                    ?: context.contacts.firstOrNull { it.id == slots.contactId }?.phones?.firstOrNull()
                if (number == null || !executor.call(number)) {
                    resolveString(R.string.assistant_failed)
                } else {
                    // The contact name is preferred; otherwise the number is read out in Persian
                    // digits.
                    resolveString(R.string.assistant_calling, slots.contactName ?: PersianDigits.toPersian(number))
                }
            }

            Intent.MESSAGE -> {
                val number = slots.phoneNumber
                    ?: context.contacts.firstOrNull { it.id == slots.contactId }?.phones?.firstOrNull()
                // A missing body is sent as empty text.
                if (number == null || !executor.sendMessage(number, slots.body.orEmpty())) {
                    resolveString(R.string.assistant_failed)
                } else {
                    resolveString(R.string.assistant_message_ready)
                }
            }

            Intent.SET_REMINDER -> {
                val at = slots.at
                if (at == null) {
                    resolveString(R.string.assistant_failed)
                } else {
                    // A blank body falls back to the default reminder title.
                    val title = slots.body?.takeIf { it.isNotBlank() }
                        ?: resolveString(R.string.assistant_reminder_default)
                    if (executor.setReminder(at, title)) {
                        resolveString(R.string.assistant_reminder_set, slots.atText.orEmpty())
                    } else {
                        resolveString(R.string.assistant_failed)
                    }
                }
            }

            Intent.READ_TEXT -> {
                _events.tryEmit(AssistantEvent.OpenReader)
                resolveString(R.string.assistant_reader)
            }

            Intent.OPEN_APP -> {
                val packageName = slots.appPackage
                if (packageName != null && executor.openApp(packageName)) {
                    resolveString(R.string.assistant_opened, slots.appLabel.orEmpty())
                } else {
                    resolveString(R.string.assistant_failed)
                }
            }

            Intent.TODAY -> {
                _events.tryEmit(AssistantEvent.OpenToday)
                todaySummary()
            }

            Intent.TIME -> resolveString(R.string.assistant_time, PersianTime.spokenTime(context.now.toLocalTime()))

            Intent.DATE -> resolveString(R.string.assistant_date, PersianCalendarNames.spokenDate(context.now.toLocalDate()))

            // SOS can also arrive here through an Execute decision.
            Intent.SOS -> {
                executor.startSos()
                _events.tryEmit(AssistantEvent.OpenSos)
                resolveString(R.string.sos_title)
            }

            // Anything else is not an action, so nothing has happened.
            else -> resolveString(R.string.assistant_not_understood)
        }

        // Every intent ends in DONE, including the not-understood reply.
        _state.update {
            it.copy(phase = AssistantPhase.DONE, confirm = null, candidates = emptyList())
        }
        say(reply)
    }

    // ── Speaking, and leaving nothing running ───────────────────────────────

    private fun say(reply: String) {
        // The reply is stored and captioned before the speech coroutine runs, so it is shown even
        // when it is not spoken.
        _state.update { it.copy(reply = reply) }
        captions.show(reply)
        viewModelScope.launch {
            // Never let a config-load failure swallow the reply aloud — fall
            // back to the default rate (0.9) and voice it anyway.
            val blueprint = runCatching { contextProvider().blueprint }.getOrNull()
            // Replies are read aloud only when the blueprint asks for spoken
            // replies, or when it could not be loaded.
            val speaksReplies = blueprint == null || blueprint.voice.replies == VoiceReplies.SPOKEN
            if (speaksReplies) speaker.speak(reply, blueprint?.voice?.rate ?: 0.9f)
        }
    }

    /**
     * The voice input, speaker and captions are stopped explicitly, and the caption cleared with
     * null.
     */
    override fun onCleared() {
        timer?.cancel()
        voice.cancel()
        speaker.stop()
        captions.show(null)
    }

    companion object {
        /** How long a confirmation question waits for an answer. */
        const val ANSWER_TIMEOUT_MS = 30_000L
    }
}
