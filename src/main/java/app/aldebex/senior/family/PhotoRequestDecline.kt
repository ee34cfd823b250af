/*
 * Declines the command, then calls onBack only after decline returns without throwing.
 */
package app.aldebex.senior.family

import app.aldebex.senior.AppContainer

internal suspend fun declinePhotoRequest(
    container: AppContainer,
    commandId: String,
    onBack: () -> Unit,
) {
    container.commands.decline(commandId)
    onBack()
}
