/*
 * Stores crash timestamps in a device-protected store so that a later start can check for a recent
 * crash.
 */
package app.aldebex.senior

import app.aldebex.senior.data.DeviceProtectedStore

object CrashGuard {
  const val WINDOW_MS: Long = 60_000

  fun install(mirror: DeviceProtectedStore) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { mirror.recordCrash(System.currentTimeMillis()) }
      previous?.uncaughtException(thread, error)
    }
  }

  /**
   * Counts only crashes from 0 to 59,999 ms before now, so a crash exactly 60,000 ms earlier, or
   * one later than now, is ignored.
   */
  fun shouldStartSafe(mirror: DeviceProtectedStore, now: Long = System.currentTimeMillis()): Boolean =
    mirror.crashTimes().any { previous -> now - previous in 0 until WINDOW_MS }

  fun clear(mirror: DeviceProtectedStore) {
    mirror.clearCrashes()
  }
}
