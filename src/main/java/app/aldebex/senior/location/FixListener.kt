/*
 * Turns a LocationListener into a single callback: only location updates reach onFix, and status
 * and provider events do nothing.
 */
package app.aldebex.senior.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

// Forwards each LocationManager update to [onFix]; the other callbacks are ignored.
internal class FixListener(private val onFix: (Location) -> Unit) : LocationListener {
    override fun onLocationChanged(location: Location) = onFix(location)
    /**
     * The suppression covers overriding onStatusChanged, which the platform marks deprecated.
     */
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
