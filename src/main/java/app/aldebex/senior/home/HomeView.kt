/*
 * Keeps the home screen's expanded flag as Compose state beside its scroll position.
 */
package app.aldebex.senior.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class HomeView(val scroll: ScrollState) {
    var expanded by mutableStateOf(false)
        private set

    fun unfold() {
        expanded = true
    }

    fun fold() {
        expanded = false
    }

    /**
     * Collapses first, then suspends until scrolled to the top, so it must run inside a coroutine.
     */
    suspend fun reset() {
        expanded = false
        scroll.scrollTo(0)
    }
}
