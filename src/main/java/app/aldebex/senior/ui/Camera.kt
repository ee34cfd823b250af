/*
 * Wraps CameraX for Compose: rememberCameraController binds a still-capture controller to the
 * current lifecycle, CameraPreview shows its feed with an optional grayscale high-contrast filter,
 * and capture takes one photo and turns it into an upright Bitmap. A photo goes through
 * takePicture, then toBitmap, then uprightVisiblePart, which crops to visibleRect and rotates.
 * Capture failures give null instead of throwing.
 */
package app.aldebex.senior.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RenderEffect
import android.os.Build
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * グレースケール + 高コントラストのカラーマトリクス。
 */
internal fun contrastMatrix(): ColorMatrix {
    val gray = ColorMatrix().apply { setSaturation(0f) }
    val c = 1.9f
    // The offset keeps mid-gray fixed. With c = 1.9, t = 127.5 × (1 − 1.9) = −114.75, so 127.5
    // stays 127.5. 200 maps to 265.25 and clamps to 255, and 60 maps to −0.75 and clamps to 0.
    val t = 127.5f * (1f - c)
    val contrast = ColorMatrix(
        floatArrayOf(
            c, 0f, 0f, 0f, t,
            0f, c, 0f, 0f, t,
            0f, 0f, c, 0f, t,
            0f, 0f, 0f, 1f, 0f,
        ),
    )
    // postConcat applies the contrast after desaturation, so the stretch acts on the gray value
    // rather than on each color channel.
    gray.postConcat(contrast)
    return gray
}

/**
 * CameraX を起動し、撮影に使う [LifecycleCameraController] を返す。
 * [front] でレンズを選ぶ（true=内カメ、内カメが無ければ外カメ）。破棄時に unbind する。
 */
@Composable
fun rememberCameraController(front: Boolean = false): LifecycleCameraController {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val controller = remember { LifecycleCameraController(context) }
    // Keying on lifecycleOwner and front reruns lens selection and binding whenever either
    // changes, and onDispose unbinds the previous setup first.
    DisposableEffect(lifecycleOwner, front) {
        val selector = if (front) {
            // If hasCamera throws, the failure is treated as no front camera, so the back lens is
            // chosen.
            val hasFront = runCatching { controller.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }
                .getOrDefault(false)
            if (hasFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        controller.cameraSelector = selector
        controller.setEnabledUseCases(CameraController.IMAGE_CAPTURE)
        controller.setImageCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        // A failed bind is swallowed here, so composition continues with an unbound controller.
        runCatching { controller.bindToLifecycle(lifecycleOwner) }
        onDispose { runCatching { controller.unbind() } }
    }
    return controller
}

/**
 * プレビュー。
 * [contrastOn] が true の時のみ、グレースケール・高コントラストのレンダーエフェクトを
 * 当てる（false の時はエフェクト null で解除＝通常カメラ）。
 */
@Composable
fun CameraPreview(
    controller: LifecycleCameraController,
    modifier: Modifier = Modifier,
    contrastOn: Boolean = false,
) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PreviewView(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // COMPATIBLE renders through a TextureView inside the view hierarchy, so the
                // render effect set in update applies to the camera image.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // 画面いっぱいに描画する。
                scaleType = PreviewView.ScaleType.FILL_CENTER
                this.controller = controller
            }
        },
        update = { view ->
            // contrastOn でコントラストフィルターを追加/解除（API31+のRenderEffect、null＝解除）。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // update runs again when contrastOn changes; below API 31 the preview is never
                // filtered.
                view.setRenderEffect(
                    if (contrastOn) {
                        RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(contrastMatrix()))
                    } else {
                        null
                    },
                )
            }
        },
    )
}

/**
 * 見えている部分（cropRect）を切り出し、[rotationDegrees] だけ回転して直立させる。
 * 回転も切り抜きも不要なら [raw] をそのまま返す。
 */
fun uprightVisiblePart(
    raw: Bitmap,
    cropRect: Rect?,
    rotationDegrees: Int,
): Bitmap {
    val visible = visibleRect(raw.width, raw.height, cropRect)
    // Returns the same Bitmap the caller passed when nothing changes, avoiding a copy.
    if (rotationDegrees == 0 && visible.width() == raw.width && visible.height() == raw.height) return raw
    val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
    // The matrix rotates the cropped region. For example, at 90 degrees a 640×480 visible area
    // becomes 480×640; filter = true smooths the resampling.
    return Bitmap.createBitmap(raw, visible.left, visible.top, visible.width(), visible.height(), matrix, true)
}

/**
 * cropRect とフレームの重なり（見えている部分）の矩形を返す。
 * cropRect が無い・空・フレームと重ならない場合はフレーム全体。
 */
fun visibleRect(width: Int, height: Int, cropRect: Rect?): Rect {
    val full = Rect(0, 0, width, height)
    if (cropRect == null || cropRect.isEmpty) return full
    val r = Rect(cropRect)
    // intersect clips r in place. For example, a crop of (-10,0,100,50) on an 80×60 frame becomes
    // (0,0,80,50).
    return if (r.intersect(full) && !r.isEmpty) r else full
}

/**
 * 撮影して Bitmap に変換し、見えている部分を直立させて返す（[uprightVisiblePart]）。
 * 撮影・変換に失敗した場合は null。
 */
suspend fun LifecycleCameraController.capture(context: Context): Bitmap? =
    suspendCancellableCoroutine { cont ->
        runCatching {
            takePicture(
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        val bmp = runCatching {
                            // A conversion or crop failure becomes a null result instead of
                            // escaping the callback.
                            uprightVisiblePart(image.toBitmap(), image.cropRect, image.imageInfo.rotationDegrees)
                        }.getOrNull()
                        // The ImageProxy is closed after the bitmap is built, whether conversion
                        // succeeded or not.
                        image.close()
                        // The isActive check skips resuming a continuation that was already
                        // cancelled.
                        if (cont.isActive) cont.resume(bmp)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        // A capture error resolves the suspended call with null, matching the
                        // conversion-failure result.
                        if (cont.isActive) cont.resume(null)
                    }
                },
            )
        }.onFailure { if (cont.isActive) cont.resume(null) }
    }
