/*
 * Bundles a command id with its CommandUpdateRequest so both serialize together.
 */
package app.aldebex.senior.data

import app.aldebex.model.CommandUpdateRequest
import kotlinx.serialization.Serializable

@Serializable
data class CommandUpdatePayload(val commandId: String, val request: CommandUpdateRequest)
