package app.aldebex.model

import kotlinx.serialization.json.Json

/**
 * The one JSON configuration shared by the network library, the local stores and the outbox.
 *
 * Unknown keys are ignored so an older app reads a newer server's objects; nulls are left out
 * on encoding and defaults are written. Sealed payloads ([RealtimePayload], [EventPayload],
 * [CommandResult], [AiBlock], [TalkSignal], [ConfigChange], [BlueprintOp]) carry their kind in
 * the `type` field.
 */
val aldebexJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    classDiscriminator = "type"
}
