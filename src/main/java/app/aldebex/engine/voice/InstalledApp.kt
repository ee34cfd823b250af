package app.aldebex.engine.voice

/** A launchable app on the phone, by [packageName] and its shown [label]. */
data class InstalledApp(val packageName: String, val label: String)
