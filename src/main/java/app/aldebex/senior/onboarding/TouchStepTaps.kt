/*
 * Appends a TouchSample to the view model's touches for every tap, measuring distance from the
 * centre of a circle of radius rPx whose corner is at x, y, and time since shownAt. A hit
 * increments seed and resets shownAt, so later samples time from the latest hit.
 */
package app.aldebex.senior.onboarding

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

/** Records a touch sample for every tap on the touch target. */
suspend fun PointerInputScope.touchStepTaps(
    x: Float,
    rPx: Float,
    y: Float,
    vm: OnboardingViewModel,
    shownAt: MutableLongState,
    seed: MutableIntState,
) {
    detectTapGestures { off ->
        val cx = x + rPx
        val cy = y + rPx
        // The tap's x is mirrored against the width of the input area
        val ox = size.width - off.x
        val dist = hypot(ox - cx, off.y - cy)
        // A tap counts within 1.25 radii: with rPx 40, a dist of 45 gives ratio 1.125 and is a
        // hit.
        val hit = dist <= rPx * 1.25f
        val now = System.currentTimeMillis()
        vm.update {
            it.copy(
                touches =
                    it.touches +
                        TouchSample(
                            hit = hit,
                            distanceRatio = dist / rPx,
                            millis = now - shownAt.longValue,
                        ),
            )
        }
        if (hit) {
            seed.intValue++
            shownAt.longValue = now
        }
    }
}
