/*
 * Adapts a CallsViewModel to a no-argument callback that runs dialKeypad.
 */
package app.aldebex.senior.calls

internal class DialKeypadFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).dialKeypad()
    }
}
