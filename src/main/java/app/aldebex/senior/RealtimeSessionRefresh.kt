/*
 * Refreshes the auth session through the container's API and returns the boolean from
 * refreshSession.
 */
package app.aldebex.senior

internal class RealtimeSessionRefresh(private val container: AppContainer) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = container.api.auth.refreshSession()
}
