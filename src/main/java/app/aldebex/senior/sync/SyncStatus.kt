package app.aldebex.senior.sync

/** Snapshot of sync state: last success and attempt times, offline and registration flags. */
data class SyncStatus(
    val lastSuccessAt: Long = 0,
    val lastAttemptAt: Long = 0,
    val offline: Boolean = false,
    val registered: Boolean = false,
)
