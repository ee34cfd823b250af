/*
 * The receiver is cast to ContactEditViewModel at each invoke, not at construction.
 */
package app.aldebex.senior.calls

/** Bound reference to [ContactEditViewModel.cancelDelete]. */
internal class CancelDeleteFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ContactEditViewModel).cancelDelete()
    }
}
