package app.aldebex.senior.reminders

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Closes live alert surfaces when their case resolves elsewhere.
 *
 * An alert screen subscribes for the lifetime it is visible and leaves when its key is announced.
 * Nothing is replayed: a key emitted while no one listens is simply dropped.
 */
object AlertBus {

    /**
     * There is no replay. Once 16 keys are waiting on a slow subscriber, tryEmit returns false and
     * further keys are lost.
     */
    private val _closed = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** The stream of keys a surface may be waiting on.  */
    val closed: SharedFlow<String> = _closed

    /**
     * Announce that [key] no longer needs a surface. Callers should have cancelled the matching
     * [app.aldebex.senior.data.ArmedAlarm] rows first, since a surface may reread them on receipt.
     */
    fun close(key: String) {
        _closed.tryEmit(key)
    }
}
