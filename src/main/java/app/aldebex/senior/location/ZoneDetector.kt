package app.aldebex.senior.location

import app.aldebex.model.LocationFix
import app.aldebex.model.SafeZone
import app.aldebex.model.ZoneTransition
import app.aldebex.model.ZoneTransitionReport

/**
 * Pure geofence math: decide which safe-zones the fix is inside and
 * detect ENTER/EXIT transitions. No platform or I/O deps.
 */
object ZoneDetector {
    /** Minimum hysteresis margin, in metres, so GPS jitter at a boundary doesn't flap. */
    const val MIN_MARGIN_M = 25f

    /** Fixes coarser than this are ignored entirely (too low quality to act on). */
    const val MAX_ACCURACY_M = 300f

    data class Result(
        val inside: Map<String, Boolean?>,
        val transitions: List<ZoneTransitionReport>,
    )

    fun evaluate(
        zones: List<SafeZone>,
        previous: Map<String, Boolean?>,
        fix: LocationFix,
    ): Result {
        /**
         * A fix without accuracy is treated as 50 m.
         */
        val accuracy = fix.accuracyM ?: 50f
        /**
         * Zones absent from previous stay null here.
         */
        if (accuracy > MAX_ACCURACY_M) {
            // Keep prior state untouched.
            return Result(zones.associate { it.id to previous[it.id] }, emptyList())
        }
        /**
         * Margin grows with inaccuracy: at 80 m accuracy and a 100 m radius, inside means within
         * 100 m and outside means beyond 180 m.
         */
        val margin = MIN_MARGIN_M.coerceAtLeast(accuracy)
        val inside = mutableMapOf<String, Boolean?>()
        val transitions = mutableListOf<ZoneTransitionReport>()
        for (zone in zones) {
            val dist = distanceM(fix.lat, fix.lon, zone.lat, zone.lon)
            val was = previous[zone.id]
            val now = when {
                dist <= zone.radiusM -> true
                dist > zone.radiusM + margin -> false
                else -> was // dead zone: keep last known
            }
            inside[zone.id] = now
            // No transition on a first sighting (no prior state) or while still undecided in the
            // dead zone.
            if (was != null && now != null && was != now) {
                transitions += ZoneTransitionReport(
                    zoneId = zone.id,
                    transition = if (now) ZoneTransition.ENTER else ZoneTransition.EXIT,
                    at = fix.at,
                    fix = fix,
                )
            }
        }
        return Result(inside, transitions)
    }
}
