/*
 * Lists the assistant screen's phases; AssistantUiState.phase holds one and starts at IDLE.
 */
package app.aldebex.senior.assistant

enum class AssistantPhase {
    IDLE,
    LISTENING,
    THINKING,
    CONFIRM,
    CLARIFY,
    DONE,
}
