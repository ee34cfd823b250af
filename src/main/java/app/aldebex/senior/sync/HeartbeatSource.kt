/*
 * Builds a Heartbeat snapshot from device status, setup health, settings, the outbox's pending
 * count and the clock. Each build call reads the battery first and caches any known percentage in
 * lastBattery, so later readings without one can reuse it.
 */
package app.aldebex.senior.sync

import android.os.Build

import app.aldebex.model.Heartbeat
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.DeviceStatus
import app.aldebex.senior.data.OutboxDao
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.permissions.SetupHealthChecker

/**
 * Assembles the heartbeat snapshot the device reports about itself.
 */
class HeartbeatSource(
    private val status: DeviceStatus,
    private val health: SetupHealthChecker,
    private val settings: SettingsStore,
    private val outbox: OutboxDao,
    private val clock: Clock,
    private val appVersion: String,
) {
    // Last known battery level, used when the current reading has no percentage.
    @Volatile private var lastBattery: Int? = null

    suspend fun build(locationSharing: Boolean): Heartbeat {
        val battery = status.batteryNow()
        // Caching runs before the fallback below, so a fresh reading wins and is remembered for
        // later calls.
        battery.percent?.let { lastBattery = it }
        // Battery falls back to the cached value, then BATTERY_UNKNOWN; openedAt uses now when
        // lastActiveAt is zero or negative.
        return Heartbeat(
            at = clock.now(),
            batteryPercent = battery.percent ?: lastBattery ?: BATTERY_UNKNOWN,
            charging = battery.charging,
            openedAt = settings.current().lastActiveAt.takeIf { it > 0 } ?: clock.now(),
            appVersion = appVersion,
            osVersion = "Android ${Build.VERSION.RELEASE}",
            network = status.networkNow(),
            setupHealth = health.check(),
            locationEnabled = locationSharing,
            pendingQueue = outbox.pendingCountNow(),
            timezone = clock.zone().id,
        )
    }

    companion object {
        const val BATTERY_UNKNOWN = 100
    }
}
