/*
 * Calls the container's onOutboxChanged each time this listener is invoked.
 */
package app.aldebex.senior

internal class OutboxChangeListener(
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() = container.onOutboxChanged()
}
