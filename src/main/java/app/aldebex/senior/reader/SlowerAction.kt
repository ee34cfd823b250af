/*
 * Wraps the view model's slower() call as a no-argument function.
 */
package app.aldebex.senior.reader

internal class SlowerAction(private val vm: ReaderViewModel) : () -> Unit {
    override fun invoke() = vm.slower()
}
