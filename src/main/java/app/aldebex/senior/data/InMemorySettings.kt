/*
 * Keeps device settings in one MutableStateFlow: settings emits each new value, and update and
 * installId replace it with changed copies.
 */
package app.aldebex.senior.data

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Settings store that keeps its state in memory only. */
class InMemorySettings(initial: DeviceSettings = DeviceSettings()) : SettingsStore {
    private val state = MutableStateFlow(initial)
    override val settings: Flow<DeviceSettings> = state

    override suspend fun update(transform: (DeviceSettings) -> DeviceSettings) {
        // MutableStateFlow.update may call transform more than once under contention, so transform
        // should be pure.
        state.update { transform(it) }
    }

    override suspend fun installId(): String {
        state.value.installId?.let { return it }
        val id = UUID.randomUUID().toString()
        state.value = state.value.copy(installId = id)
        return id
    }
}
