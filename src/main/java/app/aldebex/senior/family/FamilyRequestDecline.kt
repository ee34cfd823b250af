package app.aldebex.senior.family

import app.aldebex.senior.AppContainer

internal suspend fun declineFamilyRequest(
    container: AppContainer,
    commandId: String,
    onBack: () -> Unit,
) {
    // onBack runs only after decline returns; a thrown error skips it.
    container.commands.decline(commandId)
    onBack()
}
