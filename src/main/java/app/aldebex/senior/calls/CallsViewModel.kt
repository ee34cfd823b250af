/*
 * Holds the calls screen state in one CallsUi flow and turns a chosen contact or a typed number
 * into a phone call. Asking for a call starts a coroutine countdown whose length comes from the
 * safety gate. The countdown refreshes the announcement each second and places the call at zero,
 * unless callNow places it early or cancel or onHidden stops it. Typed numbers are normalized
 * first: emergency numbers open the dialer, numbers that match a saved contact use the same
 * countdown, and any other number waits for confirmUnknown. Every path that starts or ends a
 * countdown goes through the shared timer job, so a new announcement cancels the one before it.
 */
package app.aldebex.senior.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.safety.SafetyContext
import app.aldebex.engine.safety.SafetyCore
import app.aldebex.engine.voice.ContactResolver
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.data.SeniorContact
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives the call countdown + direct dial. */
class CallsViewModel(
    private val c: AppContainer
) : ViewModel() {

    /** 発信対象になり得る連絡先。 */
    val contacts: StateFlow<List<SeniorContact>> =
        c.config.contacts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _ui = MutableStateFlow(CallsUi())
    val ui: StateFlow<CallsUi> = _ui.asStateFlow()

    private var timer: Job? = null

    fun call(contact: SeniorContact) {
        // Only the first phone is used; a contact with no phone is silently ignored.
        val number = contact.contact.phones.firstOrNull() ?: return
        announce(contact.contact.name, number, contact.photoPath)
    }

    private fun announce(name: String, number: String, photo: String?) {
        // Cancelling the old job first keeps two countdowns from both reaching place.
        timer?.cancel()
        timer = viewModelScope.launch {
            val bp = c.config.currentBlueprint()
            // カウントダウンの秒数は安全ゲートから取る。
            var left = SafetyCore.cancelWindow(SafetyContext.from(bp))
            val sentence = c.app.getString(R.string.calls_announce, name)
            // Through the queue, so the tap's spoken label does not cut the announcement off.
            c.speech.say(sentence)
            // With a window of 3, the overlay shows 3, 2 and 1 for a second each and the call goes
            // out after about 3 s; a window of 0 or less calls at once.
            while (left > 0) {
                _ui.update { it.copy(announce = CallAnnounce(name, number, left, photo)) }
                delay(1000)
                left--
            }
            _ui.update { it.copy(announce = null) }
            place(number)
        }
    }

    /** 「今すぐかける」：カウントダウンを待たずに発信する。 */
    fun callNow() {
        // Does nothing when no countdown is showing; the number is taken from the announcement
        // state.
        val a = _ui.value.announce ?: return
        // The job must stop before place here, or the loop could dial the same number a second
        // time.
        timer?.cancel()
        _ui.update { it.copy(announce = null) }
        place(a.number)
    }

    /** 「かけない」：案内と未登録番号の確認を閉じる。 */
    fun cancel() {
        timer?.cancel()
        c.speaker.stop()
        _ui.update { it.copy(announce = null, unknownNumber = null) }
    }

    /** 画面を離れたら発信の案内を取り消す。 */
    fun onHidden() {
        // A pending unknown-number confirmation alone is left open.
        if (_ui.value.announce != null) cancel()
    }

    private fun place(number: String) {
        app.aldebex.senior.core.Telephony.start(c.app, Telephony.callIntent(c.app, number))
    }

    /** 緊急番号はダイヤル画面を開くだけにする。 */
    fun emergency(number: String) {
        Telephony.start(c.app, Telephony.dialIntent(number))
    }

    // —— キーパッドでかける

    fun toggleKeypad() = _ui.update { it.copy(showKeypad = !it.showKeypad) }

    fun keypad(digit: Char) = _ui.update {
        // Input is capped at 15 characters, and extra digits are dropped.
        if (it.keypad.length < 15) it.copy(keypad = it.keypad + digit) else it
    }

    fun keypadDelete() = _ui.update { it.copy(keypad = it.keypad.dropLast(1)) }

    /** 入力した番号でかける。登録済みの番号なら登録名で案内し、それ以外は発信前に確認を求める。 */
    fun dialKeypad() {
        val number = Telephony.normalize(_ui.value.keypad)
        // Normalized input shorter than three characters is ignored.
        if (number.length < 3) return
        // This check comes before the contact lookup, so emergency numbers never get a countdown.
        if (Telephony.isEmergency(number)) {
            emergency(number)
            return
        }
        val known = ContactResolver.findByPhone(number, contacts.value.map { it.contact })
        if (known != null) {
            // The photo is found by id, and it is null if the contact is no longer in the list.
            val saved = contacts.value.firstOrNull { it.contact.id == known.id }
            announce(known.name, number, saved?.photoPath)
            return
        }
        // The keypad text stays, so after cancel the user can still edit the number.
        _ui.update { it.copy(unknownNumber = number) }
    }

    fun confirmUnknown() {
        val n = _ui.value.unknownNumber ?: return
        // The keypad is cleared and hidden only once the user confirms.
        _ui.update { it.copy(unknownNumber = null, keypad = "", showKeypad = false) }
        place(n)
    }

    override fun onCleared() = timer?.let { it.cancel() }.run {}
}
