/*
 * Keeps the message draft, meaning recipient id and body, in a state flow, and mirrors both into
 * the saved-state handle so they survive recreation. Dictated speech is appended to the body
 * through setText. askToSend checks the draft, sets confirmStep to 1 and reads the draft back.
 * Each yes then raises the step until the blueprint's confirm level is met, and only then opens
 * the SMS composer and resets. The owner must call onHidden when the screen goes away, so
 * recognition stops.
 */
package app.aldebex.senior.messages

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.ConfirmLevel
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.core.VoiceError
import app.aldebex.senior.core.VoiceInput
import app.aldebex.senior.data.SeniorContact
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The message screen. Speech dictates the message body; a confirm ladder
 * gates the send — read-back with the recipient named, then one-tap or
 * two-tap yes by the blueprint's confirm level.
 *
 * On yes: a pre-filled SMS composer is opened.
 */
class MessageViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    initialTo: String?,
) : ViewModel() {

    /**
     * Started eagerly so that recipient() can read the value without a collector; it stays empty
     * until the config emits.
     */
    val contacts: StateFlow<List<SeniorContact>> =
        c.config.contacts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val voice: VoiceInput = c.voiceInput()
    /**
     * Saved values take priority over initialTo and an empty body.
     */
    private val _ui = MutableStateFlow(
        MessageUi(
            toId = saved.get<String>("to") ?: initialTo,
            text = saved.get<String>("text") ?: "",
            voiceAvailable = voice.isAvailable(),
        ),
    )
    val ui: StateFlow<MessageUi> = _ui

    fun select(id: String) {
        saved["to"] = id
        _ui.update { it.copy(toId = id, notice = null) }
    }

    fun setText(v: String) {
        saved["text"] = v
        _ui.update { it.copy(text = v, notice = null) }
    }

    fun listen() {
        // Calling listen again while listening stops recognition, but this branch leaves the
        // listening flag alone; the listener callbacks clear it.
        if (_ui.value.listening) {
            voice.stop()
            return
        }
        if (!voice.isAvailable()) {
            _ui.update { it.copy(voiceAvailable = false) }
            return
        }
        _ui.update { it.copy(listening = true, partial = null, notice = null) }
        voice.start(object : VoiceInput.Listener {
            override fun onPartial(text: String) = _ui.update { it.copy(partial = text) }
            override fun onResult(text: String) {
                // Joins the old body and the new result with a space and drops blank parts, so
                // "Hi" plus "see you" gives "Hi see you", and an empty body plus "ok" gives "ok".
                setText(listOf(_ui.value.text, text).filter(String::isNotBlank).joinToString(" "))
                _ui.update { it.copy(listening = false, partial = null) }
            }

            // Only NO_MATCH shows a notice. UNAVAILABLE turns voiceAvailable off for good, and
            // other errors keep its current value.
            override fun onError(error: VoiceError) {
                _ui.update {
                    it.copy(
                        listening = false,
                        partial = null,
                        notice = if (error == VoiceError.NO_MATCH) R.string.msg_not_heard else null,
                        voiceAvailable = it.voiceAvailable && error != VoiceError.UNAVAILABLE,
                    )
                }
            }
        })
    }

    /**
     * Null when no id is selected or when the id is not in the current contacts.
     */
    private fun recipient(): SeniorContact? =
        contacts.value.firstOrNull { it.contact.id == _ui.value.toId }

    /** Read back recipient and body before a yes is possible. */
    fun readBack(): Job = viewModelScope.launch {
        // Nothing is spoken if there is no recipient.
        val to = recipient() ?: return@launch
        val bp = c.config.currentBlueprint()
        c.speaker.speak(c.app.getString(R.string.msg_confirm, to.contact.name) + " " + _ui.value.text, bp.voice.rate)
    }

    /** Yes pressed: requires a named recipient and a body — then the ladder. */
    fun askToSend() {
        val to = recipient()
        val text = _ui.value.text
        when {
            to == null -> _ui.update { it.copy(notice = R.string.msg_no_recipient) }
            text.isBlank() -> _ui.update { it.copy(notice = R.string.msg_empty) }
            else -> {
                _ui.update { it.copy(confirmStep = 1) }
                readBack()
            }
        }
    }

    fun yes(): Job = viewModelScope.launch {
        val bp = c.config.currentBlueprint()
        // With a single level, needed is 1 and askToSend has already set step 1, so the first yes
        // sends. With DOUBLE, the first yes moves step 1 to 2 and the second yes sends.
        val needed = if (bp.confirm == ConfirmLevel.DOUBLE) 2 else 1
        val step = _ui.value.confirmStep
        if (step < needed) {
            _ui.update { it.copy(confirmStep = step + 1) }
            return@launch
        }
        val to = recipient() ?: return@launch
        // A contact without a phone returns silently and leaves confirmStep unchanged.
        val number = to.contact.phones.firstOrNull() ?: return@launch
        Telephony.start(c.app, Telephony.smsIntent(listOf(number), _ui.value.text))
        // Going through setText also clears the saved body.
        setText("")
        _ui.update { it.copy(confirmStep = 0, notice = R.string.msg_sent_to_app) }
    }

    /**
     * Returns to the draft and keeps the body and recipient.
     */
    fun no() = _ui.update { it.copy(confirmStep = 0) }

    /**
     * Clears the listening state directly instead of relying on a listener callback after cancel.
     */
    fun onHidden() {
        voice.cancel()
        _ui.update { it.copy(listening = false, partial = null) }
    }

    override fun onCleared() = voice.cancel()
}
