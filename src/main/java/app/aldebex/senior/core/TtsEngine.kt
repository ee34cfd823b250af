package app.aldebex.senior.core

/** One speech engine installed on this phone. */
data class TtsEngine(val packageName: String, val label: String, val persian: Boolean)
