/*
 * Gives the UI a no-argument callback; the receiver must be a CallsViewModel.
 */
package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.confirmUnknown]. */
internal class ConfirmUnknownFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).confirmUnknown()
    }
}
