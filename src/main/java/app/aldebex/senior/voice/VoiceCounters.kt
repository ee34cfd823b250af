package app.aldebex.senior.voice

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local reliability counts, one per [VoiceCounter], persisted in device-protected shared
 * preferences when those are available.
 */
class VoiceCounters(private val prefs: SharedPreferences?) {

    /**
     * Counts are loaded once at construction, and missing keys read as 0.
     */
    private val _counts = MutableStateFlow(read())
    val counts: StateFlow<Map<VoiceCounter, Int>> = _counts.asStateFlow()

    /**
     * Synchronized so that two concurrent adds cannot both read the same count and lose an
     * increment.
     */
    @Synchronized
    fun add(event: VoiceCounter) {
        val next = (_counts.value[event] ?: 0) + 1
        // The key is the enum name, so renaming a constant starts its count again from 0.
        prefs?.edit()?.putInt(event.name, next)?.apply()
        _counts.value = _counts.value + (event to next)
    }

    /** Share of turns that were understood, clamped to 0..1, or null before the first turn. */
    fun successRate(): Float? {
        val c = _counts.value
        val turns = c[VoiceCounter.TURN] ?: 0
        if (turns == 0) return null
        // For example, 3 understood out of 4 turns gives 0.75.
        return ((c[VoiceCounter.UNDERSTOOD] ?: 0).toFloat() / turns).coerceIn(0f, 1f)
    }

    private fun read(): Map<VoiceCounter, Int> =
        VoiceCounter.entries.associateWith { prefs?.getInt(it.name, 0) ?: 0 }

    companion object {
        fun create(context: Context): VoiceCounters {
            val prefs = try {
                val ctx = context.applicationContext
                // Device-protected storage can be read before the user first unlocks the device.
                ctx.createDeviceProtectedStorageContext().getSharedPreferences("fanoos_voice_counts", Context.MODE_PRIVATE)
            } catch (t: Throwable) {
                // Without storage the counts are only kept in memory.
                null
            }
            return VoiceCounters(prefs)
        }
    }
}
