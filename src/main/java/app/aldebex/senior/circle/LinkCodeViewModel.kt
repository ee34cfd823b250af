package app.aldebex.senior.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.LinkStatus
import app.aldebex.network.ApiResult
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Creates a link code and follows what happens to it.
 */
class LinkCodeViewModel(private val c: AppContainer) : ViewModel() {

    private val _ui = MutableStateFlow(LinkCodeUi())
    val ui: StateFlow<LinkCodeUi> = _ui

    // Pending requests that existed before the code was created; written by
    // refresh and read by the links collector.
    @Volatile
    private var waitingBefore: Set<String> = emptySet()

    init {
        refresh()
        // Follow what happens to the code as the circle's links change.
        viewModelScope.launch { c.circle.links.collect { _ui.update { st -> st.following(it, waitingBefore) } } }
        // Count the code down once a second.
        viewModelScope.launch {
            while (true) {
                // Time left is worked out from expiresAt each tick rather than counted down, so a
                // late tick doesn't drift. For example, 90,900 ms left shows as 90, and an expired
                // code shows 0.
                delay(1000)
                _ui.value.code?.let { code ->
                    _ui.update { it.copy(secondsLeft = ((code.expiresAt - c.clock.now()) / 1000).coerceAtLeast(0)) }
                }
            }
        }
    }

    fun refresh() = viewModelScope.launch {
        // Starting over drops usedBy and outcome, so a link adopted for an earlier code never
        // carries over to the new one.
        _ui.value = LinkCodeUi(loading = true)

        if (!c.enableCircle()) {
            _ui.value = LinkCodeUi(loading = false, error = true); return@launch
        }
        val created = c.remote.createLinkCode()
        if (created !is ApiResult.Success) {
            _ui.value = LinkCodeUi(loading = false, error = true); return@launch
        }

        // Note who is already waiting before the code is shown, so a request
        // that arrives afterwards can be told apart from them.
        waitingBefore = try { c.circle.linksNow().filter { it.status == LinkStatus.PENDING }.map { it.id }.toSet() }
            catch (_: Throwable) { emptySet() }

        val code = created.value
        // The code is published only after waitingBefore is set. Until then, following() ignores
        // every snapshot, so requests that were already pending can't be adopted.
        _ui.value = LinkCodeUi(
            code = code,
            secondsLeft = ((code.expiresAt - c.clock.now()) / 1000).coerceAtLeast(0),
            loading = false,
        )
        // Each character of the code is spoken separately, converted by PersianDigits and
        // separated by spaces.
        c.speaker.speak(c.app.getString(R.string.link_code_spoken, code.code.toList().joinToString(" ") { PersianDigits.toPersian(it.toString()) }), 0.8f)
    }
}
