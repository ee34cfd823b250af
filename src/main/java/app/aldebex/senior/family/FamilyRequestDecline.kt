package app.aldebex.senior.family

import app.aldebex.senior.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun declineFamilyRequest(
    container: AppContainer,
    commandId: String,
    onBack: () -> Unit,
) {
    // onBack runs only after decline returns; a thrown error skips it.
    container.commands.decline(commandId)
    // Navigation runs on the main thread, whichever thread the decline resumed on.
    withContext(Dispatchers.Main.immediate) {
        onBack()
    }
}
