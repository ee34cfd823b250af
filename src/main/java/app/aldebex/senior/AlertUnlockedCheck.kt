/*
 * Reports whether the container currently counts as unlocked, checked again on each call.
 */
package app.aldebex.senior

internal class AlertUnlockedCheck(
    private val container: AppContainer,
) : () -> Boolean {
    override fun invoke(): Boolean = container.isUnlocked()
}
