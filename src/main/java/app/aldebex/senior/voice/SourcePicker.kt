package app.aldebex.senior.voice

/**
 * Picks the speech SOURCE per request (pure, injected clock). Each request is decided once
 * and routed whole, using the server health reported through [serverStatus] / [serverFailed]
 * plus the on-device TTS availability.
 *
 *  - SERVER  : the voice server. Preferred only while it is healthy and, after a failure, only
 *              once the poison window has passed and it has stayed healthy for the re-admit window.
 *  - PHONE   : the on-device TTS fallback, chosen when the server is not usable and the engine exists.
 *  - CAPTIONS: no server, no engine. Caption-only.
 */
class SourcePicker(
    private val now: () -> Long,
    /** Poison window after a server request FAILS: don't switch TO SERVER again until this much
     *  time has passed since the last failure. */
    private val failHoldMs: Long = FAIL_HOLD_MS,
    /** Re-admit window: the server must report HEALTHY continuously for at least this long after
     *  a failure before SERVER is usable again. Fed by [serverStatus], gating happens here. */
    private val healthyMs: Long = HEALTHY_MS,
) {
    /**
     * Both windows are measured from the current clock. Failure at t=0 and healthy from t=10s
     * gives re-admit at t=300s, because the poison window ends later than the 60s streak.
     */
    companion object {
        // 5 min poison window, 60 s healthy re-admit window.
        const val FAIL_HOLD_MS = 300_000L
        const val HEALTHY_MS = 60_000L
    }
    /** The source chosen by the last [pick]. */
    @Volatile var current: SpeakSource = SpeakSource.CAPTIONS
        /**
         * Only pick() writes this, so it reflects the last decision, not live health.
         */
        private set

    // --- gating state, fed by serverStatus() / serverFailed() and read by pick(). ---
    /** When the server first reported HEALTHY in the current streak (null = not currently healthy). */
    private var healthySince: Long? = null
    /** When a server request last FAILED. Null = no failure seen. */
    private var lastFailure: Long? = null

    /** Live server health: a healthy report starts the healthy streak if none is running, an
     *  unhealthy one ends it. */
    @Synchronized
    fun serverStatus(ok: Boolean) {
        if (!ok) healthySince = null
        else {
            // A repeated healthy report keeps the original start, so the streak is not reset by
            // each report.
            if (healthySince == null) healthySince = now()
        }
    }

    /** A speak request to the server FAILED: open the poison window so pick() won't reroute to
     *  SERVER, and clear healthy continuity so a fresh healthy streak must re-earn it. */
    @Synchronized
    fun serverFailed() { lastFailure = now(); healthySince = null }

    /** Usable while the server is HEALTHY; after a failure, only once the poison window has
     *  passed AND the healthy streak has lasted the re-admit window. */
    @Synchronized
    fun serverUsable(): Boolean {
        val h = healthySince ?: return false
        // With no failure ever seen, any healthy report makes the server usable at once, without
        // waiting out the re-admit window.
        val f = lastFailure ?: return true
        val t = now()
        // Both gates must pass. For example, a failure at 0 and healthy since 10s gives at t=70s
        // healthy 60s but poison only 70s, so the result is false.
        return t - f >= failHoldMs && t - h >= healthyMs
    }

    /** Choose the route for the next request, update [current], and return it. When a server
     *  request FAILS the caller reports it via [serverFailed], the poison window then forces
     *  PHONE rather than re-trying. */
    @Synchronized
    fun pick(serverAllowed: Boolean, phoneAvailable: Boolean): SpeakSource {
        // The branch order matters: with no phone engine, SERVER is returned even when
        // serverUsable() is false.
        current = when {
            // Prefer the server ONLY after the usable gate.
            serverAllowed && serverUsable() -> SpeakSource.SERVER
            // Server down/unsettled: use the on-device voice so the request is actually HEARD
            // instead of silently dropped.
            phoneAvailable -> SpeakSource.PHONE
            // No engine: the caller may still try the server; otherwise this is caption-only.
            serverAllowed -> SpeakSource.SERVER
            else -> SpeakSource.CAPTIONS
        }
        return current
    }

    @Synchronized
    fun describe(): String {
        val now = now()
        // -1 means no running healthy streak or no failure seen.
        val healthyFor = healthySince?.let { now - it } ?: -1L
        val lastFail = lastFailure?.let { now - it } ?: -1L
        return "healthyForMs=$healthyFor lastFailureAgoMs=$lastFail"
    }
}
