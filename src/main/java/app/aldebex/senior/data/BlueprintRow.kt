package app.aldebex.senior.data

/**
 * Plain holder: json stays undecoded text beside its version and creation time.
 */
data class BlueprintRow(
    val version: Int,
    val json: String,
    val createdAt: Long,
)
