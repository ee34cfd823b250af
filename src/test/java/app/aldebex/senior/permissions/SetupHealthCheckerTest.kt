/*
 * Drives SetupHealthChecker through Robolectric's shadow application, granting permissions in
 * stages and checking that each check moves from MISSING or DEGRADED to OK. The checker is built
 * once and queried again after every grant, so its answers must follow the context's current
 * grants rather than values fixed at construction. The exact-alarm answer comes from the lambda
 * passed in, which reads the mutable local, so flipping that local changes the result without
 * building a new checker.
 */
package app.aldebex.senior.permissions

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.aldebex.model.CheckState
import app.aldebex.model.SetupCheck
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A feature that still works in a reduced way reads DEGRADED, an absent one MISSING, a granted one OK. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SetupHealthCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun statesFollowTheGrants() {
        var exact = false
        // The lambda is read on each query; while it returns false, exact alarms report DEGRADED
        // rather than MISSING, and once it returns true they report OK.
        val checker = SetupHealthChecker(app) { exact }
        assertEquals(CheckState.MISSING, checker.state(SetupCheck.MIC))
        assertEquals(CheckState.MISSING, checker.state(SetupCheck.LOCATION))
        assertEquals(CheckState.DEGRADED, checker.state(SetupCheck.EXACT_ALARMS))
        assertEquals(CheckState.MISSING, checker.callNames())

        // Rough location only, and the call state without the number.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        assertEquals(CheckState.DEGRADED, checker.state(SetupCheck.LOCATION))
        assertEquals(CheckState.DEGRADED, checker.callNames())

        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CALL_LOG,
        )
        exact = true
        val all = checker.check()
        assertEquals(SetupCheck.entries.toSet(), all.keys)
        assertEquals(CheckState.OK, all[SetupCheck.LOCATION])
        assertEquals(CheckState.OK, all[SetupCheck.MIC])
        assertEquals(CheckState.OK, all[SetupCheck.EXACT_ALARMS])
        assertEquals(CheckState.OK, checker.callNames())
    }
}
