package app.aldebex.senior.family

import app.aldebex.model.FamilyMessage

/**
 * A family message with the path of its local audio file, if any, and its read state.
 */
data class FamilyMessageItem(
    val message: FamilyMessage,
    /** Path to the local audio file, or null. */
    val localPath: String?,
    val read: Boolean,
)
