/*
 * Declines the command by id; onBack follows only if decline returns without throwing.
 */
package app.aldebex.senior.family

import app.aldebex.senior.AppContainer

internal suspend fun declinePhotoRequestFromCapture(
    container: AppContainer,
    commandId: String,
    onBack: () -> Unit,
) {
    container.commands.decline(commandId)
    onBack()
}
