/*
 * Casts its receiver to CallsViewModel on each call, so construction accepts any object.
 */
package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.toggleKeypad]. */
internal class ToggleKeypadFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).toggleKeypad()
    }
}
