package app.aldebex.senior.data

/**
 * Equality and hashing compare all three fields, including the raw json text.
 */
data class ActivityRow(val key: String, val at: Long, val json: String)
