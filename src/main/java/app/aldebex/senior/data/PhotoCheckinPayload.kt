package app.aldebex.senior.data

import kotlinx.serialization.Serializable

/**
 * Payload of a photo check-in: the command id and the path of the captured file.
 *
 * @property widthPx pixel width of the captured image, or null when unknown.
 * @property heightPx pixel height of the captured image, or null when unknown.
 */
@Serializable
data class PhotoCheckinPayload(
    val commandId: String,
    val filePath: String,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
)
