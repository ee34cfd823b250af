/*
 * Defines the effects the SOS state machine emits; the controller turns CountdownStarted into a
 * spoken countdown cue and AnnounceAck into captioned, spoken names.
 */
package app.aldebex.senior.sos

import app.aldebex.model.SosTrigger

/** A one-shot side effect of the SOS state machine. */
internal sealed interface SosEffect {
    data class Raise(val clientId: String, val raisedAt: Long, val trigger: SosTrigger) : SosEffect
    data class CountdownStarted(val seconds: Int) : SosEffect
    data object SendSms : SosEffect
    data object DialEmergency : SosEffect
    data class Resolve(val clientId: String, val sosId: String?) : SosEffect
    data class Call(val index: Int) : SosEffect
    data object Cancelled : SosEffect
    data class ClosedElsewhere(val by: String?) : SosEffect
    /**
     * The names are joined with single spaces into one line, so an empty list shows and speaks an
     * empty string.
     */
    data class AnnounceAck(val names: List<String>) : SosEffect
}
