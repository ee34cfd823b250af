/*
 * Serializable state of one raised SOS; beyond client, time and trigger, fields default to chain
 * start, no id, no acknowledgements, nothing sent.
 */
package app.aldebex.senior.data

import kotlinx.serialization.Serializable

@Serializable
data class ActiveSos(
    val clientId: String,
    val raisedAt: Long,
    val trigger: String,
    val chainIndex: Int = 0,
    val sosId: String? = null,
    val ackNames: List<String> = emptyList(),
    val smsSent: Boolean = false,
    val backendSent: Boolean = false,
)
