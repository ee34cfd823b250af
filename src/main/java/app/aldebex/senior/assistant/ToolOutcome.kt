/*
 * ToolExecutor.run returns this: text content plus an error flag, false unless set.
 */
package app.aldebex.senior.assistant

data class ToolOutcome(val content: String, val isError: Boolean = false)
