package app.aldebex.senior.data

/** Contact row holding its [json] and an optional [photoPath]. */
data class ContactRow(
    val id: String,
    val sortOrder: Int,
    val json: String,
    val photoPath: String? = null,
)
