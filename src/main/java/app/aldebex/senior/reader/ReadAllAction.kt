/*
 * Wraps the view model's readAll() call as a no-argument function.
 */
package app.aldebex.senior.reader

internal class ReadAllAction(private val vm: ReaderViewModel) : () -> Unit {
    override fun invoke() = vm.readAll()
}
