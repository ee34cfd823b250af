/*
 * Approves the location command by id and writes the returned outcome's name into outcome.
 */
package app.aldebex.senior.family

import androidx.compose.runtime.MutableState

import app.aldebex.senior.AppContainer

internal suspend fun approveFamilyRequest(
    container: AppContainer,
    commandId: String,
    outcome: MutableState<String?>,
) {
    outcome.value = container.commands.approveLocation(commandId).name
}
