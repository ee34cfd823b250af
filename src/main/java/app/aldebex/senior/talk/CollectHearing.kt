package app.aldebex.senior.talk

import app.aldebex.network.talk.TalkEngine

import kotlinx.coroutines.flow.update

// Mirrors the engine's hearing signal into the UI state.
suspend fun TalkController.collectHearing(e: TalkEngine) {
    // Each value replaces only hearing in the UI state, atomically.
    e.hearing.collect { h ->
        _ui.update { it.copy(hearing = h) }
    }
}
