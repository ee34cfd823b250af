/*
 * Adapts a CallsViewModel, stored untyped, to a no-argument callback that runs callNow.
 */
package app.aldebex.senior.calls

internal class CallNowFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).callNow()
    }
}
