/*
 * Does the same as CancelCallFunction: invoking it calls CallsViewModel.cancel.
 */
package app.aldebex.senior.calls

internal class CancelUnknownCallFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).cancel()
    }
}
