package app.aldebex.senior.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import app.aldebex.model.NetworkType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The phone's battery and network, read now or observed.
 */
class DeviceStatus(context: Context) {
    private val app = context.applicationContext

    /** The battery as of the last sticky ACTION_BATTERY_CHANGED broadcast. */
    fun batteryNow(): BatteryState =
        app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)).toBatteryState()

    /**
     * Battery changes as they are broadcast. The sticky broadcast is delivered on registration, so
     * collectors get the current state first.
     */
    fun battery(): Flow<BatteryState> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                trySend(intent.toBatteryState())
            }
        }
        ContextCompat.registerReceiver(
            app, receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        awaitClose { runCatching { app.unregisterReceiver(receiver) } }
    }.distinctUntilChanged()

    /** The kind of the default network, or NONE when there is none with internet access. */
    fun networkNow(): NetworkType {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return NetworkType.NONE
        val caps = cm.activeNetwork?.let(cm::getNetworkCapabilities) ?: return NetworkType.NONE
        return caps.toNetworkType()
    }

    /**
     * Whether the default network has internet access: the current answer first, then each change.
     */
    fun online(): Flow<Boolean> = callbackFlow {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        trySend(networkNow() != NetworkType.NONE)
        if (cm == null) {
            awaitClose {}
            return@callbackFlow
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(caps.toNetworkType() != NetworkType.NONE)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        awaitClose { runCatching { cm.unregisterNetworkCallback(callback) } }
    }.distinctUntilChanged()

    private fun NetworkCapabilities.toNetworkType(): NetworkType = when {
        !hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkType.NONE
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        else -> NetworkType.OTHER
    }

    /** A missing intent or level reads as an unknown percentage, not charging. */
    private fun Intent?.toBatteryState(): BatteryState {
        if (this == null) return BatteryState(null, false)
        val level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else null
        val status = getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return BatteryState(percent, charging)
    }
}
