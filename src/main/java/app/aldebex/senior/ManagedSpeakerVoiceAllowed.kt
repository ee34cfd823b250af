/*
 * Asks the container whether server voice is allowed, as a suspending boolean check.
 */
package app.aldebex.senior

internal class ManagedSpeakerVoiceAllowed(
    private val container: AppContainer,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = container.serverVoiceAllowed()
}
