/*
 * Declares the app-side effects behind the agent's tools: calling, messaging, opening apps,
 * reminders and SOS; only setReminder suspends.
 */
package app.aldebex.senior.assistant

/** Agent tool'larının gerçek uygulama üzerindeki etkileri. */
interface ActionExecutor {
    fun call(number: String): Boolean
    fun sendMessage(number: String, body: String): Boolean
    fun openApp(packageName: String): Boolean
    suspend fun setReminder(atMs: Long, text: String): Boolean
    fun startSos()
}
