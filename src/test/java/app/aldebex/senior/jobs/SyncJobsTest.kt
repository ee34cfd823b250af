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

/** Sync and live location (issue 20, jobs 4 and 2): what reaches the stand-in, and family changes over realtime. */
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
        fun pending() = runBlocking { c.database.outbox().pendingCountNow() }
        harness.idleUntil { pending() == 0 }

        // A family change comes over realtime, is applied, and is pushed back once, not again.
        val version = server.configs.getValue(seniorId).version
        sara.call { family.propose(seniorId, CreateProposalRequest(listOf(ConfigChange.ContactUpsert(Contact("c2", "Reza"))), version), null) }
        harness.idleUntil { server.proposals.values.single().status == ProposalStatus.APPLIED && pending() == 0 }
        assertEquals(listOf("Reza"), runBlocking { c.config.contactsNow() }.map { it.contact.name })
        runBlocking { c.sync.runOnce() }
        assertEquals(version + 1, server.configs.getValue(seniorId).version)
        assertEquals(listOf("Reza"), server.configs.getValue(seniorId).contacts.map { it.name })

        // With the stand-in down, changes wait in the outbox; back up, they arrive in order.
        harness.backend.stop()
        runBlocking {
            c.wellbeing.logMood(Mood.BAD)
            c.wellbeing.logMood(Mood.GOOD)
            c.config.applyChanges(listOf(ConfigChange.ContactUpsert(Contact("c1", "Ali"))), BlueprintAuthor(BlueprintAuthorKind.SENIOR))
            assertEquals(FlushOutcome.OFFLINE, c.sync.runOnce())
        }
        // The two moods, the contact, and the heartbeat the offline cycle queued before it found the stand-in down.
        assertEquals(4, pending())
        harness.backend.start(URI(harness.url).port)
        runBlocking { c.sync.runOnce() }
        harness.idleUntil { pending() == 0 }
        assertEquals(listOf(Mood.BAD, Mood.GOOD), server.moods.values.map { it.second.mood })
        assertEquals(listOf("Reza", "Ali"), server.configs.getValue(seniorId).contacts.map { it.name })
    }

    /** Links a family member with live location and runs the location service the app starts. */
    private fun liveLocation(sara: FamilySide = FamilySide(harness)): Pair<String, ServiceController<LiveLocationService>> {
        val app = harness.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        harness.finishOnboarding()
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.LIVE)))
        var start: Intent? = null
        harness.idleUntil {
            start = shadowOf(app).nextStartedService ?: start
            start?.component?.className == LiveLocationService::class.java.name
        }
        return seniorId to Robolectric.buildService(LiveLocationService::class.java, start).create().startCommand(0, 1)
    }

    /** A fix at [lat], [lon], [minutes] after the first one (the service asks for one every 5 minutes). */
    private fun fix(lat: Double, lon: Double, minutes: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f
        time = start + minutes * 60_000; elapsedRealtimeNanos = (minutes + 1) * 60_000_000_000
    }
    private val start = System.currentTimeMillis()
    private val locations get() = shadowOf(harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test
    fun aLiveLocationGrantStartsTheLocationServiceAndItsFixesReachTheStandIn() {
        val service = liveLocation().second
        harness.idleUntil {
            locations.simulateLocation(fix(35.7, 51.4))
            harness.backend.backend.fixes.isNotEmpty()
        }
        assertEquals(35.7, harness.backend.backend.fixes.first().fix.lat, 1e-6)
        service.destroy()
    }

    @Test
    fun aSafeZoneFromTheFamilyArrivesAndFixesLeavingAndReenteringItReportTheTransitions() {
        val sara = FamilySide(harness)
        val (seniorId, service) = liveLocation(sara)
        val zone = sara.call { family.createZone(seniorId, SafeZoneUpsert("خانه", 35.7, 51.4, 200.0), null) }
        val zones = harness.container.database.zones()
        harness.idleUntil { runBlocking { zones.all() }.map { it.id } == listOf(zone.id) }
        // At home, then 2 km away, then home again.
        for ((minutes, lat, inside) in listOf(Triple(0L, 35.7, true), Triple(6L, 35.718, false), Triple(12L, 35.7, true))) {
            harness.idleUntil { locations.simulateLocation(fix(lat, 51.4, minutes)); runBlocking { zones.all() }.single().inside == inside }
        }
        harness.idleUntil { harness.backend.backend.zoneTransitions.size == 2 }
        assertEquals(listOf(ZoneTransition.EXIT, ZoneTransition.ENTER), harness.backend.backend.zoneTransitions.map { it.second.transition })
        assertEquals(listOf(zone.id, zone.id), harness.backend.backend.zoneTransitions.map { it.second.zoneId })
        service.destroy()
    }
}
