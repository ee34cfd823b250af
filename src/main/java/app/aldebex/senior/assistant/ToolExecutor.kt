package app.aldebex.senior.assistant

import kotlinx.serialization.json.JsonObject

/** Execution boundary for assistant tools. */
interface ToolExecutor {
    /**
     * A failed run is reported through ToolOutcome.isError, not a separate type.
     */
    suspend fun run(name: String, input: JsonObject): ToolOutcome

    /** Human-readable summary of a tool call. */
    suspend fun describe(name: String, input: JsonObject): String?
}
