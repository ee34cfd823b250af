/*
 * Wraps the view model's stopSpeaking() call as a no-argument function.
 */
package app.aldebex.senior.reader

internal class StopSpeakingAction(private val vm: ReaderViewModel) : () -> Unit {
    override fun invoke() = vm.stopSpeaking()
}
