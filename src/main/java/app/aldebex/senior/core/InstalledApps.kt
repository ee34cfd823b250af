package app.aldebex.senior.core

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import app.aldebex.engine.voice.InstalledApp

/**
 * The apps on this phone that have a launcher entry, so the senior can open them by tile or by
 * voice.
 */
class InstalledApps(context: Context) {
    private val app = context.applicationContext

    /** Every launchable app except this one, by label; reads the package manager each call. */
    fun list(): List<InstalledApp> {
        val pm = app.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return runCatching { pm.queryIntentActivities(query, 0) }.getOrDefault(emptyList())
            .map { it.activityInfo }
            .filter { it.packageName != app.packageName }
            // An app with several launcher entries is listed once.
            .distinctBy { it.packageName }
            .map { InstalledApp(packageName = it.packageName, label = it.loadLabel(pm).toString()) }
            .sortedBy { it.label }
    }

    /** The app's launcher icon, or null when the package is gone. */
    fun icon(packageName: String): Drawable? =
        runCatching { app.packageManager.getApplicationIcon(packageName) }.getOrNull()

    /** Opens the app in a new task; false when it has no launch entry or could not start. */
    fun launch(packageName: String): Boolean {
        val intent = app.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        return runCatching { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
            .getOrDefault(false)
    }
}
