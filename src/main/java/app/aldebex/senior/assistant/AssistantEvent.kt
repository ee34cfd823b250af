package app.aldebex.senior.assistant

/** One-shot commands the screen consumes. */
sealed interface AssistantEvent {
    data object OpenSos : AssistantEvent
    data object OpenToday : AssistantEvent
    data object OpenReader : AssistantEvent
    /**
     * Consumed once, unlike the micDenied flag, which stays in state.
     */
    data object RequestMicPermission : AssistantEvent
    data object Close : AssistantEvent
}
