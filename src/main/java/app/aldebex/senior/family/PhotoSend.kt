/*
 * Saves the shot, sends it for the command, then records the result.
 */
package app.aldebex.senior.family

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.MediaFiles

internal suspend fun sendPhotoRequest(
    container: AppContainer,
    commandId: String,
    shot: Bitmap,
    name: String,
    sentTo: MutableState<String?>,
    notSent: MutableState<Boolean>,
    photo: MutableState<Bitmap?>,
) {
    val file = container.media.saveJpeg("outgoing", "$commandId-${Ids.new().take(6)}.jpg", shot)
    // Dimensions sent come from a copy scaled with 1600, not the saved shot.
    val scaled = MediaFiles.scaleDown(shot, 1600)
    val outcome = container.commands.sendPhoto(commandId, file.absolutePath, scaled.width, scaled.height)
    // Any outcome besides SENT sets notSent.
    if (outcome == AnswerOutcome.SENT) sentTo.value = name else notSent.value = true
    // Cleared either way; an earlier throw leaves it.
    photo.value = null
}
