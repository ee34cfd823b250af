package app.aldebex.network

/** Changes of the signed-in session that the client library announces. */
sealed interface SessionEvent {

    /** The server rejected the refresh token: the tokens were cleared and a new sign-in is needed. */
    data object Expired : SessionEvent
}
