/*
 * Loads the current blueprint from the container's config each time it is invoked.
 */
package app.aldebex.senior

import app.aldebex.model.Blueprint

internal class AlertBlueprintLoader(
    private val container: AppContainer,
) : suspend () -> Blueprint? {
    override suspend fun invoke(): Blueprint = container.config.currentBlueprint()
}
