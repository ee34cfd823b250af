/*
 * Passes each new SeniorConfig straight to the container's onConfigChanged and suspends until that
 * call finishes.
 */
package app.aldebex.senior

import app.aldebex.model.SeniorConfig

internal class ConfigChangeHandler(
    private val container: AppContainer,
) : suspend (SeniorConfig) -> Unit {
    override suspend fun invoke(p1: SeniorConfig) {
        container.onConfigChanged(p1)
    }
}
