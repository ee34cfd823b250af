/*
 * Contract for getting location fixes: a single fix with a timeout, a stream of fixes filtered by
 * time and distance, and a permission check.
 */
package app.aldebex.senior.location

import app.aldebex.model.LocationFix
import kotlinx.coroutines.flow.Flow

interface LocationSource {
    suspend fun currentFix(timeoutMs: Long = 15_000): LocationFix?
    fun updates(minTimeMs: Long, minDistanceM: Float): Flow<LocationFix>
    fun hasPermission(): Boolean
}
