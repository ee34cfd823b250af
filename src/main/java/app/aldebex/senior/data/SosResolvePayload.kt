/*
 * Serializable record of a client, an optional SOS id and the outcome resolving it.
 */
package app.aldebex.senior.data

import app.aldebex.model.SosOutcome
import kotlinx.serialization.Serializable

@Serializable
data class SosResolvePayload(val clientId: String, val sosId: String? = null, val outcome: SosOutcome)
