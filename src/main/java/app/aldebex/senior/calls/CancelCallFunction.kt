/*
 * Each invoke casts the stored receiver to CallsViewModel before calling cancel.
 */
package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.cancel]. */
internal class CancelCallFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).cancel()
    }
}
