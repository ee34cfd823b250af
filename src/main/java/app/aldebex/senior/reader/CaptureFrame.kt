/*
 * Takes a frame from the debug feed file if one exists, otherwise from the camera, then turns the
 * torch off and passes the bitmap to the view model.
 */
package app.aldebex.senior.reader

import android.content.Context
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.MutableState
import app.aldebex.senior.ui.capture

internal suspend fun captureFrame(
    context: Context,
    controller: LifecycleCameraController,
    vm: ReaderViewModel,
    torch: MutableState<Boolean>,
) {
    val bmp = ReaderDebugFeed.take(context) ?: controller.capture(context)
    // A torch failure is swallowed, so the torch state reset and the hand-off still run.
    runCatching { controller.enableTorch(false) }
    torch.value = false
    vm.onCaptured(bmp)
}
