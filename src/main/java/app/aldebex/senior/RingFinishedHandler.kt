/*
 * Passes a finished ring's id, optional found value and rang value straight to the container's
 * commands.
 */
package app.aldebex.senior

internal class RingFinishedHandler(
    private val container: AppContainer,
) {

    suspend operator fun invoke(id: String, found: Long?, rang: Long) {
        container.commands.ringFinished(id, found, rang)
    }
}
