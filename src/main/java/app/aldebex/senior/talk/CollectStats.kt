package app.aldebex.senior.talk

import android.util.Log

import app.aldebex.network.talk.TalkEngine

import kotlinx.coroutines.flow.update

// Mirrors the engine's link statistics into the UI state and traces them
// once any frame has gone out or come in.
suspend fun TalkController.collectStats(e: TalkEngine) {
    e.stats.collect { st2 ->
        _ui.update { it.copy(stats = st2) }
        // Idle stats with no frames either way still update the UI but skip logging.
        if (st2.framesIn > 0 || st2.framesOut > 0) {
            Log.d("FanoosTalk", "frames out=${st2.framesOut}/${st2.bytesOut}B in=${st2.framesIn}/${st2.bytesIn}B played=${st2.played} gaps=${st2.gaps} jitter=${st2.jitterMs}ms buffer=${st2.bufferMs}ms rtt=${st2.rttMs} codec=${st2.codecOut}/${st2.codecIn} fx=${st2.effects}")
        }
    }
}
