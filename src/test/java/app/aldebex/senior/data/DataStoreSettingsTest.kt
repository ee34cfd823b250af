/*
 * Writes a DeviceSettings with every field set through DataStoreSettings on a Preferences
 * DataStore file, then opens a fresh store on the same file to read it back. withStore gives each
 * step its own store and coroutine scope and cancels that scope before returning. That way no two
 * stores are active on the file at once, and each read comes from disk rather than from a store's
 * cached value.
 */
package app.aldebex.senior.data

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import app.aldebex.engine.blueprint.AbilityProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Every settings field is written under its key and read back from the file by a new store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreSettingsTest {
    /**
     * Every store in the test opens this same path, which is what lets a later store see an
     * earlier one's writes.
     */
    private val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "settings-test.preferences_pb")

    /** A store on [file] that lives until [block] returns, so the next one reads the disk. */
    private fun <T> withStore(block: suspend (DataStoreSettings) -> T): T = runBlocking {
        // The IO dispatcher keeps file work off the runBlocking thread; SupervisorJob keeps one
        // failed child from cancelling the whole scope.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            block(DataStoreSettings(PreferenceDataStoreFactory.create(scope = scope) { file }))
        } finally {
            // cancelAndJoin waits until the store's work has stopped, so the next withStore can
            // open the same file.
            scope.coroutineContext.job.cancelAndJoin()
        }
    }

    @Test
    fun everyFieldRoundTripsAndNullClearsIt() {
        // Every field gets a value, so a field that isn't written or read back makes the equality
        // check fail.
        val all = DeviceSettings(
            onboardingDone = true,
            abilityProfile = AbilityProfile(),
            installId = "install-1",
            seniorId = "senior-1",
            displayName = "مریم",
            circleEnabled = true,
            debugBaseUrl = "http://127.0.0.1:8080",
            lastActiveAt = 11L,
            exactAlarmsDegraded = true,
            lastMoodDay = "2025-01-02",
            moodSnoozedDay = "2025-01-03",
            batteryNudgeDismissedAt = 12L,
            permissionsReviewed = true,
            profileSynced = "p1",
            serverHelp = false,
            voiceSource = DeviceSettings.VOICE_PHONE,
            sosButton = true,
        )
        // update builds the new value from the old one; here the old one is ignored.
        withStore { it.update { all } }
        assertEquals(all, withStore { it.current() })

        // Setting two optional fields to null must read back as null, not as the values written
        // before.
        withStore { store -> store.update { it.copy(debugBaseUrl = null, seniorId = null) } }
        val cleared = withStore { it.current() }
        assertEquals(all.copy(debugBaseUrl = null, seniorId = null), cleared)
        // installId reads the same stored value through its own accessor.
        assertEquals("install-1", withStore { it.installId() })
    }
}
