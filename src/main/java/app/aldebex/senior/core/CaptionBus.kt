package app.aldebex.senior.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The caption currently shown to the user, as a single flow that every screen can collect.
 *
 * Null means "nothing to show".
 */
class CaptionBus {
    private val _caption = MutableStateFlow<String?>(null)
    val caption: StateFlow<String?> = _caption.asStateFlow()

    /**
     * StateFlow skips equal values, so showing the same text twice emits once.
     */
    fun show(text: String?) {
        _caption.value = text
    }
}
