package app.aldebex.senior.family

import android.content.Context

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.MutableState

import android.graphics.Bitmap

import app.aldebex.senior.reader.ReaderDebugFeed
import app.aldebex.senior.ui.capture

internal suspend fun capturePhoto(
    controller: LifecycleCameraController,
    context: Context,
    photo: MutableState<Bitmap?>,
) {
    // photo changes only when capture finishes; a thrown error leaves it unchanged.
    // A readable debug image takes the place of the camera shot, as in the reader.
    photo.value = ReaderDebugFeed.take(context) ?: controller.capture(context)
}
