/*
 * Checks CrashGuard's start-up decision against crash times recorded in a DeviceProtectedStore on
 * the Robolectric application. The steps run in order on one store. A crash exactly at the
 * window's edge, then one a second ahead, must give a normal start. One a millisecond inside the
 * window gives a safe start. Clearing restores a normal start.
 */
package app.aldebex.senior

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.aldebex.senior.data.DeviceProtectedStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Only a crash within the last minute starts the app in safe mode; a time from the future never does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashGuardTest {
    @Test
    fun onlyACrashUnderAMinuteOldStartsSafe() {
        val mirror = DeviceProtectedStore(ApplicationProvider.getApplicationContext<Application>())
        val now = 10_000_000L
        // A crash exactly WINDOW_MS old counts as outside the window: with now = 10,000,000 this
        // records 10,000,000 − WINDOW_MS.
        mirror.recordCrash(now - CrashGuard.WINDOW_MS)
        // A crash time 1,000 ms after now must not count as recent.
        mirror.recordCrash(now + 1_000)
        assertFalse(CrashGuard.shouldStartSafe(mirror, now))

        // One millisecond younger than the window, at now − WINDOW_MS + 1, is inside it, so safe
        // mode is expected.
        mirror.recordCrash(now - CrashGuard.WINDOW_MS + 1)
        assertTrue(CrashGuard.shouldStartSafe(mirror, now))

        CrashGuard.clear(mirror)
        assertFalse(CrashGuard.shouldStartSafe(mirror, now))
    }
}
