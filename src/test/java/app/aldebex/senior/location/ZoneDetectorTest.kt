package app.aldebex.senior.location

import app.aldebex.model.LocationFix
import app.aldebex.model.SafeZone
import app.aldebex.model.ZoneTransition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Safe-zone ENTER/EXIT on real distances, with the dead band that keeps jitter quiet. */
class ZoneDetectorTest {
    private val home = SafeZone("home", "Home", lat = 35.7000, lon = 51.4000, radiusM = 100.0)

    /** A fix [metres] north of the zone's centre (1° of latitude ≈ 111.2 km). */
    private fun north(metres: Double, accuracyM: Float? = 10f, at: Long = 0L) =
        LocationFix(home.lat + metres / 111_195.0, home.lon, accuracyM, at)

    @Test
    fun distanceIsInMetres() {
        val oneDegree = distanceM(35.0, 51.0, 36.0, 51.0)
        assertTrue(oneDegree in 110_000.0..112_500.0)
        assertEquals(0.0, distanceM(35.7, 51.4, 35.7, 51.4), 1e-9)
        assertEquals(500.0, distanceM(home.lat, home.lon, north(500.0).lat, home.lon), 1.0)
    }

    @Test
    fun leavingAndComingBackReportExitThenEnterButTheBoundaryBandAndCoarseFixesDoNot() {
        // The first sighting only sets the side.
        val first = ZoneDetector.evaluate(listOf(home), emptyMap(), north(20.0))
        assertEquals(mapOf("home" to true), first.inside)
        assertEquals(0, first.transitions.size)

        // Just outside the radius but inside the margin: still inside, no report.
        val band = ZoneDetector.evaluate(listOf(home), first.inside, north(110.0))
        assertEquals(mapOf("home" to true), band.inside)
        assertEquals(0, band.transitions.size)

        // A fix too coarse to trust changes nothing.
        val coarse = ZoneDetector.evaluate(listOf(home), band.inside, north(900.0, accuracyM = 500f))
        assertEquals(mapOf("home" to true), coarse.inside)
        assertEquals(0, coarse.transitions.size)

        val away = ZoneDetector.evaluate(listOf(home), coarse.inside, north(400.0, at = 5L))
        assertEquals(listOf(ZoneTransition.EXIT), away.transitions.map { it.transition })
        assertEquals(5L, away.transitions.single().at)

        val back = ZoneDetector.evaluate(listOf(home), away.inside, north(30.0))
        assertEquals(listOf(ZoneTransition.ENTER), back.transitions.map { it.transition })
    }
}
