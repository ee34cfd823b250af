package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind { PHOTO, VOICE }

/** Why a blob was uploaded: for a message, or as the photo a command asked for. */
@Serializable
enum class MediaPurpose { MESSAGE, CHECKIN }

/** The JSON part of a media upload; [contentType] is the type of the bytes part. */
@Serializable
data class MediaUploadMeta(
    val kind: MediaKind,
    val purpose: MediaPurpose,
    val contentType: String,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val durationMs: Long? = null,
)

/** A stored media blob. */
@Serializable
data class MediaMeta(
    val id: String,
    val kind: MediaKind,
    val purpose: MediaPurpose,
    val contentType: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
