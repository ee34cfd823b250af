/*
 * Adapts a CallsViewModel to a no-argument callback that runs keypadDelete.
 */
package app.aldebex.senior.calls

internal class KeypadDeleteFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).keypadDelete()
    }
}
