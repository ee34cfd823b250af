/*
 * Decides whether cloud help can be used: server help must be enabled in settings, a network must
 * be present, and the device must be registered. A thrown exception in the settings read or the
 * registration check counts as false.
 */
package app.aldebex.senior

import app.aldebex.model.NetworkType

internal class AiCloudRegistrationCheck(
    private val container: AppContainer,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        // If reading the settings fails, server help is treated as off, so the network and
        // registration checks are skipped.
        val server = runCatching { container.settings.current().serverHelp }
            .getOrDefault(false)
        if (!server) return false
        if (container.deviceStatus.networkNow() == NetworkType.NONE) return false
        return runCatching { container.registration.isRegistered() }.getOrDefault(false)
    }
}
