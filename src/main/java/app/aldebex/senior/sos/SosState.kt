/*
 * Models the SOS flow as three states: idle, a countdown with seconds left out of a total, and an
 * active alert with its chain position and delivery flags.
 */
package app.aldebex.senior.sos

import app.aldebex.model.SosTrigger

sealed interface SosState {
    data object Idle : SosState

    data class Countdown(
        val secondsLeft: Int,
        val total: Int,
        val clientId: String,
        val trigger: SosTrigger,
        val chainSize: Int,
    ) : SosState

    /**
     * smsSent is nullable, so it can stay unset apart from false.
     */
    data class Active(
        val clientId: String,
        val raisedAt: Long,
        val trigger: SosTrigger,
        val chainIndex: Int,
        val chainSize: Int,
        val ackNames: List<String> = emptyList(),
        val sosId: String? = null,
        val smsSent: Boolean? = null,
        val backendSent: Boolean = false,
    ) : SosState
}
