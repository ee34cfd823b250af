package app.aldebex.network

import app.aldebex.model.AuthTokens
import kotlinx.coroutines.flow.StateFlow

/** Keeps the session's token pair; null means signed out. */
interface TokenStore {

    /** The stored tokens as they change. */
    val flow: StateFlow<AuthTokens?>

    /** The stored tokens, or null when there is no session. */
    suspend fun get(): AuthTokens?

    /** Replaces the stored tokens; null clears them. */
    suspend fun set(tokens: AuthTokens?)

    /** Whether a bearer token is held, that is whether calls to the server can be authorised. */
    suspend fun bearerToken(): Boolean = get() != null
}
