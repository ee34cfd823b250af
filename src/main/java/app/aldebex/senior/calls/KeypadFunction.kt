/*
 * Passes each Char argument unchanged to keypad on the receiver, cast to CallsViewModel.
 */
package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.keypad]. */
internal class KeypadFunction(private val receiver: Any?) : (Char) -> Unit {
    override fun invoke(key: Char) {
        (receiver as CallsViewModel).keypad(key)
    }
}
