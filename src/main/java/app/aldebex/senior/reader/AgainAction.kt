/*
 * Wraps the view model's again() call as a no-argument function.
 */
package app.aldebex.senior.reader

internal class AgainAction(private val vm: ReaderViewModel) : () -> Unit {
    override fun invoke() = vm.again()
}
