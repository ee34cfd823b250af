/*
 * Suspending store for alert-state rows: put, fetch by key, query or prune by time.
 */
package app.aldebex.senior.data

interface AlertDao {
    suspend fun put(row: AlertStateRow)

    suspend fun get(key: String): AlertStateRow?

    suspend fun openSince(since: Long): List<AlertStateRow>

    suspend fun prune(before: Long)
}
