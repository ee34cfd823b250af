/*
 * Checks the app's sync and location paths against the backend that AppHarness runs. It covers
 * config changes and queued outbox items, live-location fixes and safe-zone transitions, and the
 * WorkManager jobs that sync in the background. Each test onboards and links a FamilySide with
 * chosen grants. It then either calls c.sync.runOnce directly or waits for background effects with
 * harness.idleUntil. When stopped, the backend is started again on the port taken from
 * harness.url. Fixes are fed through the shadowed LocationManager, and WorkManager jobs are
 * started by hand through WorkLauncherImpl.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.LocationMode
import app.aldebex.model.Mood
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.location.LiveLocationService
import app.aldebex.senior.sync.FlushOutcome
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.ZoneTransition
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkLauncherImpl
import androidx.work.WorkInfo
import android.os.BatteryManager
import app.aldebex.senior.BuildConfig
import androidx.work.impl.StartStopToken
import androidx.work.impl.model.WorkGenerationalId

/** Sync and live location: what reaches the stand-in, and family changes over realtime. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun aFamilyChangeArrivesWithoutEchoAndChangesQueuedWhileTheStandInIsDownReachItInOrder() {
        harness.finishOnboarding()
        val c = harness.container
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.edit(Scope.CONTACTS_EDIT, EditMode.AUTO)))
        val server = harness.backend.backend
        // The outbox's pending count, used as the measure of what has not yet reached the backend.
        fun pending() = runBlocking { c.database.outbox().pendingCountNow() }
        // Starts from an empty outbox, so later counts include only what this test adds.
        harness.idleUntil { pending() == 0 }

        // A family change comes over realtime, is applied, and is pushed back once, not again.
        val version = server.configs.getValue(seniorId).version
        sara.call { family.propose(seniorId, CreateProposalRequest(listOf(ConfigChange.ContactUpsert(Contact("c2", "Reza"))), version), null) }
        // APPLIED together with an empty outbox means the app took the change over realtime and
        // has already pushed its result.
        harness.idleUntil { server.proposals.values.single().status == ProposalStatus.APPLIED && pending() == 0 }
        assertEquals(listOf("Reza"), runBlocking { c.config.contactsNow() }.map { it.contact.name })
        runBlocking { c.sync.runOnce() }
        // An extra runOnce must not push again. If the version was 3 before the proposal, applying
        // makes it 4, and it stays 4 after this sync.
        assertEquals(version + 1, server.configs.getValue(seniorId).version)
        assertEquals(listOf("Reza"), server.configs.getValue(seniorId).contacts.map { it.name })

        // With the stand-in down, changes wait in the outbox; back up, they arrive in order.
        harness.backend.stop()
        runBlocking {
            c.wellbeing.logMood(Mood.BAD)
            c.wellbeing.logMood(Mood.GOOD)
            // Authored by the senior, unlike the family proposal above.
            c.config.applyChanges(listOf(ConfigChange.ContactUpsert(Contact("c1", "Ali"))), BlueprintAuthor(BlueprintAuthorKind.SENIOR))
            // runOnce reports OFFLINE while the backend is stopped, and the changes stay in the
            // outbox.
            assertEquals(FlushOutcome.OFFLINE, c.sync.runOnce())
        }
        // The two moods, the contact, and the heartbeat the offline cycle queued before it found the stand-in down.
        assertEquals(4, pending())
        // Restarted on the port taken from harness.url, so the address the app already uses
        // reaches it again.
        harness.backend.start(URI(harness.url).port)
        runBlocking { c.sync.runOnce() }
        harness.idleUntil { pending() == 0 }
        // Both moods arrive in the order they were logged.
        assertEquals(listOf(Mood.BAD, Mood.GOOD), server.moods.values.map { it.second.mood })
        // The family's contact from before stays first, and the senior's offline contact follows
        // it.
        assertEquals(listOf("Reza", "Ali"), server.configs.getValue(seniorId).contacts.map { it.name })
    }

    /** Links a family member with live location and runs the location service the app starts. */
    private fun liveLocation(sara: FamilySide = FamilySide(harness)): Pair<String, ServiceController<LiveLocationService>> {
        val app = harness.app
        // Both permissions are granted before the location grant arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.LIVE)))
        var start: Intent? = null
        harness.idleUntil {
            // nextStartedService removes each intent it returns, and the poll may return null. The
            // last intent seen is therefore kept until it is the location service's.
            start = shadowOf(app).nextStartedService ?: start
            start?.component?.className == LiveLocationService::class.java.name
        }
        // The service is created and started with the app's own intent, since Robolectric records
        // the start request without running the service.
        return seniorId to Robolectric.buildService(LiveLocationService::class.java, start).create().startCommand(0, 1)
    }

    /** A fix at [lat], [lon], [minutes] after the first one (the service asks for one every 5 minutes). */
    private fun fix(lat: Double, lon: Double, minutes: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f
        // Wall time and elapsed-realtime move by the same minutes. With minutes = 6, time is start
        // + 360 000 ms and elapsedRealtimeNanos is 420 s in nanoseconds.
        time = start + minutes * 60_000; elapsedRealtimeNanos = (minutes + 1) * 60_000_000_000
    }
    /**
     * Taken when the test instance is created, before any fix is made.
     */
    private val start = System.currentTimeMillis()
    /**
     * Looked up on each use through the current app's LocationManager.
     */
    private val locations get() = shadowOf(harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test
    fun aLiveLocationGrantStartsTheLocationServiceAndItsFixesReachTheStandIn() {
        val service = liveLocation().second
        harness.idleUntil {
            // The fix is sent again on each poll until the backend holds one.
            locations.simulateLocation(fix(35.7, 51.4))
            harness.backend.backend.fixes.isNotEmpty()
        }
        // The first fix the backend holds must carry the latitude sent here.
        assertEquals(35.7, harness.backend.backend.fixes.first().fix.lat, 1e-6)
        service.destroy()
    }

    @Test
    fun aSafeZoneFromTheFamilyArrivesAndFixesLeavingAndReenteringItReportTheTransitions() {
        val sara = FamilySide(harness)
        val (seniorId, service) = liveLocation(sara)
        // A zone with a 200 m radius centred on the same point as the home fixes.
        val zone = sara.call { family.createZone(seniorId, SafeZoneUpsert("خانه", 35.7, 51.4, 200.0), null) }
        val zones = harness.container.database.zones()
        // Waits until the app's local zone table holds exactly this zone.
        harness.idleUntil { runBlocking { zones.all() }.map { it.id } == listOf(zone.id) }
        // At home, then 2 km away, then home again.
        for ((minutes, lat, inside) in listOf(Triple(0L, 35.7, true), Triple(6L, 35.718, false), Triple(12L, 35.7, true))) {
            // The fix is repeated until the stored zone's inside flag matches, so each step is
            // confirmed before the next.
            harness.idleUntil { locations.simulateLocation(fix(lat, 51.4, minutes)); runBlocking { zones.all() }.single().inside == inside }
        }
        // Exactly two transitions are expected: the exit and the re-entry. The first fix at home
        // adds none.
        harness.idleUntil { harness.backend.backend.zoneTransitions.size == 2 }
        assertEquals(listOf(ZoneTransition.EXIT, ZoneTransition.ENTER), harness.backend.backend.zoneTransitions.map { it.second.transition })
        assertEquals(listOf(zone.id, zone.id), harness.backend.backend.zoneTransitions.map { it.second.zoneId })
        service.destroy()
    }

    @Test
    fun thePeriodicWorkerSendsTheDeviceStateAndWithTheStandInDownTheOnlineWorkIsRetriedWithNothingLost() {
        // WorkManager outlives Robolectric's app between tests: this test's app gets its own.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        // A sticky battery broadcast reporting 42 of 100, charging, on AC. The heartbeat checked
        // below must report these values.
        @Suppress("DEPRECATION")
        harness.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        harness.finishOnboarding()
        val seniorId = FamilySide(harness).linkTo(harness, emptyList())
        val server = harness.backend.backend
        // The app's periodic request, run by WorkManager on its first period: a sync whose heartbeat
        // tells the device's state.
        WorkManager.getInstance(harness.app).cancelUniqueWork("aldebex-sync").result.get()
        // Heartbeats at or after this time can only come from the work scheduled below.
        val before = System.currentTimeMillis()
        harness.container.scheduleBackgroundWork()
        harness.idleUntil(60_000) {
            // A next run more than 10 minutes away, together with a fresh heartbeat, means the
            // first period has already run and reached the backend.
            work("aldebex-sync").any { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 600_000 } &&
                (server.heartbeats[seniorId]?.at ?: 0) >= before
        }
        // The periodic request repeats every 900 000 ms, that is 15 minutes.
        assertEquals(900_000L, work("aldebex-sync").single { it.state == WorkInfo.State.ENQUEUED }.periodicityInfo?.repeatIntervalMillis)
        with(server.heartbeats.getValue(seniorId)) {
            // pendingQueue 0 means nothing was waiting in the outbox when the heartbeat was sent.
            assertEquals(listOf(42, true, BuildConfig.VERSION_NAME, 0), listOf(batteryPercent, charging, appVersion, pendingQueue))
            assertEquals(harness.container.clock.zone().id, timezone)
        }

        // With the stand-in down a mood waits for the online work; run, that work asks to be retried and the mood stays.
        harness.backend.stop()
        runBlocking { harness.container.wellbeing.logMood(Mood.OKAY) }
        // Waits for the app to report itself offline before looking for the one-off work.
        harness.idleUntil { harness.container.sync.status.value.offline }
        harness.idleUntil { work("aldebex-sync-now").any { it.state == WorkInfo.State.ENQUEUED } }
        // Run once by hand. Coming back ENQUEUED with runAttemptCount 1 means the work asked to be
        // retried rather than failing.
        val retried = runWork(work("aldebex-sync-now").single { it.state == WorkInfo.State.ENQUEUED }) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        // The mood is still in the outbox after the failed attempt.
        assertTrue(runBlocking { harness.container.database.outbox().all() }.any { it.kind == "mood.log" })
        // Back up, the retry runs when its back-off is over and the mood arrives.
        harness.backend.start(URI(harness.url).port)
        // Waits until wall time has passed the retry's scheduled time, so it is launched only
        // after its back-off.
        harness.idleUntil(60_000) { System.currentTimeMillis() > retried.nextScheduleTimeMillis }
        runWork(retried) { it.state == WorkInfo.State.SUCCEEDED }
        // Exactly one mood reached the backend after the retry.
        assertEquals(listOf(Mood.OKAY), server.moods.values.map { it.second.mood })
    }

    /**
     * Blocks on the future and returns every WorkInfo under the unique name, finished ones
     * included.
     */
    private fun work(name: String): List<WorkInfo> = WorkManager.getInstance(harness.app).getWorkInfosForUniqueWork(name).get()

    /** Starts [info]'s work as the system's job service does when its time comes, and waits until [done]. */
    private fun runWork(info: WorkInfo, done: (WorkInfo) -> Boolean): WorkInfo {
        val wm = WorkManagerImpl.getInstance(harness.app)
        // Starts the exact id and generation of [info] on WorkManager's own processor and
        // executor.
        WorkLauncherImpl(wm.processor, wm.workTaskExecutor).startWork(StartStopToken(WorkGenerationalId(info.id.toString(), info.generation)))
        var now = info
        // Re-read on each poll, so the returned WorkInfo is the one that met [done], with its new
        // schedule time and attempt count.
        harness.idleUntil(20_000) { now = wm.getWorkInfoById(info.id).get()!!; done(now) }
        return now
    }
}
