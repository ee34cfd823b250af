package app.aldebex.senior.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.aldebex.model.LocationFix
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.hasPermission
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Location from the platform [LocationManager], over every enabled provider among GPS and
 * network. Without a location permission there are no fixes.
 */
class AndroidLocationSource(
    context: Context,
    private val clock: Clock,
) : LocationSource {
    private val app = context.applicationContext
    private val manager: LocationManager? = app.getSystemService(LocationManager::class.java)

    override fun hasPermission(): Boolean =
        app.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            app.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The first live fix within [timeoutMs]; when none comes, the newest last known fix if it is
     * no older than [LAST_KNOWN_MAX_AGE_MS]; else null.
     */
    override suspend fun currentFix(timeoutMs: Long): LocationFix? {
        if (!hasPermission() || manager == null) return null
        return withTimeoutOrNull(timeoutMs) { updates(0L, 0f).first() } ?: lastKnown()
    }

    /** Live fixes from every enabled provider; the listener goes when collection ends. */
    @SuppressLint("MissingPermission")
    override fun updates(minTimeMs: Long, minDistanceM: Float): Flow<LocationFix> = callbackFlow {
        val lm = manager
        if (lm == null || !hasPermission()) {
            close()
            return@callbackFlow
        }
        val listener = FixListener { trySend(it.toFix()) }
        for (provider in providers(lm)) {
            // A provider that refuses the request is skipped; the others still report.
            runCatching {
                lm.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper())
            }
        }
        awaitClose { runCatching { lm.removeUpdates(listener) } }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnown(): LocationFix? {
        val lm = manager ?: return null
        val newest = providers(lm)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        return newest.takeIf { clock.now() - it.time <= LAST_KNOWN_MAX_AGE_MS }?.toFix()
    }

    private fun providers(lm: LocationManager): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

    private fun Location.toFix(): LocationFix =
        LocationFix(
            lat = latitude,
            lon = longitude,
            accuracyM = if (hasAccuracy()) accuracy else null,
            at = time,
        )

    companion object {
        /** A last known fix older than this is not handed out as current. */
        const val LAST_KNOWN_MAX_AGE_MS = 5 * 60 * 1000L
    }
}
