/*
 * Defines a store that streams DeviceSettings, reads the first emitted value as a snapshot,
 * applies transform-based updates and supplies an install id.
 */
package app.aldebex.senior.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Read/write seam for [DeviceSettings]. */
interface SettingsStore {
    val settings: Flow<DeviceSettings>
    suspend fun current(): DeviceSettings = settings.first()
    suspend fun update(transform: (DeviceSettings) -> DeviceSettings)
    suspend fun installId(): String
}
