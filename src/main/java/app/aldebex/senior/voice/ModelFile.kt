package app.aldebex.senior.voice

/** One model file: its path, expected size in bytes and SHA-256. */
data class ModelFile(val path: String, val bytes: Long, val sha256: String)
